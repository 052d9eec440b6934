package app.customtab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import appinfo.AppInfoUtil;
import app.security.SsoLog;

/**
 * Binds the Custom Tabs service of the installed browser and tells the attached callback when a
 * custom tab can be opened (or when the browser went away).
 */
public class WebviewAuthManager {
    public interface AuthCallback {
        void openCustomTab();
        void onAuthDismissed();
    }

    private AuthCallback callback;
    private CustomTabsSession session;
    private CustomTabsServiceConnection connection;

    public void attach(AuthCallback callback) {
        this.callback = callback;
    }

    /** False when no browser offers a Custom Tabs service, or binding it failed. */
    public boolean launch(Activity activity) {
        String packageName = AppInfoUtil.getInAppPackageName(activity);
        if (packageName == null) {
            return false;
        }
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                session = client.newSession(null);
                if (callback != null) {
                    callback.openCustomTab();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                session = null;
                if (callback != null) {
                    callback.onAuthDismissed();
                }
            }
        };
        try {
            return CustomTabsClient.bindCustomTabsService(activity, packageName, connection);
        } catch (Exception e) {
            SsoLog.warn(e.toString());
            connection = null;
            return false;
        }
    }

    public void detach(Context context) {
        if (connection != null) {
            try {
                context.unbindService(connection);
            } catch (Exception e) {
                SsoLog.warn(e.toString());
            }
            connection = null;
        }
        session = null;
    }

    /** The session the custom tab is opened in (it names the bound browser). */
    public CustomTabsSession getCustomTabPackage() {
        return session;
    }
}
