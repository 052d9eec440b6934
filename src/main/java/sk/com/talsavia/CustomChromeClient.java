/*
 * Chrome client for the app's WebView that handles fullscreen video, JavaScript alerts and
 * confirms, and file picking, all through the static MainActivity.instance. onShowCustomView wraps
 * the page's video view in a black container on the decor view and forces fullscreen and
 * landscape. It also saves the orientation and system UI flags that onHideCustomView later
 * restores, so the two calls must alternate. File requests launch an image chooser whose callback
 * is stored on MainActivity.
 */
package sk.com.talsavia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public class CustomChromeClient extends WebChromeClient {

    /**
     * Non-null exactly while a custom view is shown; both show and hide use it as their guard.
     */
    private View customView;
    private FrameLayout customViewContainer;
    private int originalOrientation;
    private int originalSystemUiVisibility;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private static final FrameLayout.LayoutParams DEFAULT_LAYOUT_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
    );

    private String tag = this.getClass().getSimpleName();

    public CustomChromeClient(Context ctx) {

    }

    /**
     * Sets or clears FLAG_FULLSCREEN on MainActivity's window, and setAttributes must write the
     * changed attributes back. When clearing, it also resets the custom view's system UI flags,
     * which only happens while customView is still set.
     */
    private void setFullscreen(boolean enabled) {
        Window window = MainActivity.instance.getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (enabled) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
            if (customView != null) {
                customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        window.setAttributes(winParams);
    }

    private static class FullscreenContainer extends FrameLayout {
        public FullscreenContainer(Context context) {
            super(context);
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Claiming every touch stops taps that the video leaves unhandled from reaching the
            // page beneath it in the decor view.
            return true;
        }
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Hands the WebView a fresh 10x10 bitmap to use as the video poster instead of its default
        // one.
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }

        // Runs before customView is cleared so that setFullscreen can still reset that view's
        // system UI flags.
        setFullscreen(false);

        ((FrameLayout) MainActivity.instance.getWindow().getDecorView()).removeView(customViewContainer);
        customViewContainer = null;
        customView = null;
        // The callback is told only after the container is detached. The orientation and system UI
        // value saved in onShowCustomView are then put back before DummyActivity is started from
        // MainActivity.
        customViewCallback.onCustomViewHidden();
        MainActivity.instance.setRequestedOrientation(originalOrientation);
        MainActivity.instance.getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
        MainActivity.instance.startActivity(new Intent(MainActivity.instance, DummyActivity.class));


    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // Returning true claims the new-window request, but resultMsg is never sent, so no new
        // WebView is attached.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {

        // Shows a dialog only while MainActivity is alive; otherwise cancelling the result lets
        // the page's script continue. Returning true in both cases keeps the WebView from showing
        // its own alert.
        if (MainActivity.instance != null && !MainActivity.instance.isFinishing()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
            // The dialog is not cancelable, so the page stays paused until its single button
            // resolves the result.
            dialog.setTitle("")
                    .setMessage(message)
                    .setPositiveButton(MainActivity.instance.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create().show();
        } else {
            result.cancel();
        }
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
        if (MainActivity.instance != null && !MainActivity.instance.isFinishing()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
            dialog.setTitle("")
                    .setMessage(message)
                    .setNegativeButton(MainActivity.instance.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            result.confirm();
                        }
                    })
                    .setPositiveButton(MainActivity.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            result.cancel();
                        }
                    })
                    .setCancelable(false)
                    .create().show();

        } else {
            result.cancel();
        }
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Returning false leaves prompts to the WebView's default handling.
        return false;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // if a view already exists then immediately terminate the new one
            if (customView != null) {
                // The newly offered view is dismissed at once, and super is not called for it.
                callback.onCustomViewHidden();
                return;
            }

            originalOrientation = MainActivity.instance.getRequestedOrientation();
            FrameLayout decor = (FrameLayout) MainActivity.instance.getWindow().getDecorView();
            customViewContainer = new FullscreenContainer(MainActivity.instance);
            customViewContainer.addView(view, DEFAULT_LAYOUT_PARAMS);
            decor.addView(customViewContainer, DEFAULT_LAYOUT_PARAMS);
            customView = view;
            setFullscreen(true);
            customViewCallback = callback;

            MainActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            // Read after FLAG_FULLSCREEN and the landscape request, and this is the value
            // onHideCustomView restores. Example for the XOR below: a saved value of 0 gets all
            // three flags, while any of them that is already set gets cleared instead.
            originalSystemUiVisibility = MainActivity.instance.getWindow().getDecorView().getSystemUiVisibility();

            // toggles navigation, fullscreen and immersive-sticky flags on the saved visibility
            int flags = originalSystemUiVisibility
                    ^ android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    ^ android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    ^ android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            MainActivity.instance.getWindow().getDecorView().setSystemUiVisibility(flags);


        }

        // Reached after the custom handling, and it is the only step that runs below API 14.
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored, so the view always goes through the landscape
        // path.
        onShowCustomView(view, callback);
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // On API 19 and 20 this returns true without opening a picker or invoking
        // filePathCallback.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {
            //disabled
        } else {
            // The callback is kept on MainActivity because the chosen file comes back through its
            // onActivityResult under request code 117. FileChooserParams are ignored, and only
            // images are offered.
            MainActivity.instance.filePathCallbackLollipop = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            MainActivity.instance.startActivityForResult(
                    Intent.createChooser(i, "File Chooser"), 117);
        }
        return true;
    }

    /**
     * Both shorter overloads funnel into the two-argument form, and acceptType and capture are
     * never used.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, "");
        return;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {
            //disabled
        } else {
            // This path uses a separate field and request code 115, so the single-Uri callback can
            // be told apart from the Uri[] one.
            MainActivity.instance.filePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            MainActivity.instance.startActivityForResult(
                    Intent.createChooser(i, "File Chooser"), 115);
        }

    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        openFileChooser(uploadMsg, acceptType);
    }
}
