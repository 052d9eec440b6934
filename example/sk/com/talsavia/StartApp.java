package sk.com.talsavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import sk.com.talsavia.shop.ShopServer;

/**
 * The start command: boots the app's launcher under Robolectric (the Android host here) against the
 * shop stand-in on loopback, plays the host's part (shows the screens the app starts, lets time pass)
 * and prints what the app shows. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShopServer shop = ShopServer.shared();
        ServerUrls.setBaseUrl(shop.baseUrl());
        AppConstants.useAlternateServer = true;
        standin.androidkeystore.AndroidKeyStoreStandIn.install();
        System.out.println("[host] shop stand-in on " + shop.baseUrl());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shop.awaitRequest(AppConstants.serverCheckPath, 5000);
        idle(Duration.ZERO);
        show(main);

        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        while (next != null) {
            Activity screen = Robolectric.buildActivity(classOf(next.intent), next.intent).create().start().resume().get();
            show(screen);
            if (screen instanceof LaunchActivity) {
                idle(Duration.ofSeconds(4));
                System.out.println("[host] 4 s later the splash " + (screen.isFinishing() ? "closed" : "is still open"));
            } else {
                System.out.println("[host] the user leaves " + screen.getClass().getSimpleName() + " with back");
                screen.onBackPressed();
                if (!screen.isFinishing()) {
                    View confirm = screen.findViewById(R.id.confirm_btn);
                    System.out.println("[host] back did nothing; the user taps " + ((TextView) confirm).getText());
                    confirm.performClick();
                }
            }
            shadowOf(main).receiveResult(next.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            next = shadowOf(main).getNextStartedActivityForResult();
        }
        System.out.println("[host] back on the launcher");
        show(main);
        System.out.println("[host] requests the shop stand-in received: " + shop.requests);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** Prints the screen: its class, each visible web view's loaded URL and each visible text. */
    private static void show(Activity activity) {
        System.out.println("[screen] " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof WebView) {
            org.robolectric.shadows.ShadowWebView web = shadowOf((WebView) view);
            System.out.println(indent + "web view " + id + ": " + web.getLastLoadedUrl() + " (client "
                    + web.getWebViewClient().getClass().getSimpleName() + ", page bridge \"WebAppBridge\": "
                    + web.getJavascriptInterface("WebAppBridge").getClass().getSimpleName() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text " + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
