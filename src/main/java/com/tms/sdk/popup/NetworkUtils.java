/*
 * Reads device and connectivity facts from Android system services, Build and the resource
 * configuration, each on demand, with no caching of its own. Two of its checks look at
 * connectivity in different ways: the active network's type through ConnectivityManager, and
 * whether any interface is up through NetworkInterface. Only ensureUuid writes anything: it stores
 * a random UUID through SdkSettings the first time it is called while the UUID is empty and the
 * feature flag is "Y".
 */
package com.tms.sdk.popup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

/** Device and network facts the SDK sends with deviceCert.m and checks before a call. */
public class NetworkUtils {

    /**
     * Only the active network counts. With Wi-Fi and mobile both connected, only the type the
     * system reports as active matches, so the other check returns false.
     */
    private static boolean isConnected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == type;
    }

    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /** True when any non-loopback network interface of the device is up. */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e != null && e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                // Loopback is skipped so the local interface alone never counts as available. An
                // interface that is up may still have no route to the internet.
                if (ni.isUp() && !ni.isLoopback()) return true;
            }
        } catch (Exception ignore) {
        }
        // Reached when no interface qualifies, or when listing the interfaces throws.
        return false;
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getCountryCode(Context context) {
        // Uses the first locale of the resource configuration, the user's top preference.
        // getLocales needs API 24 or later, and the country is "" for a locale without a region.
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    public static String getLanguageCode(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage().toLowerCase(Locale.US);
    }

    /** Makes the device UUID once (when enabled); true when it was created by this call. */
    public static boolean ensureUuid(Context context) {
        // A stored UUID is kept, so the id stays the same across calls. The enable flag is read
        // only when no UUID is stored yet.
        if (!StringUtils.isEmpty(SdkSettings.getUuid(context))) {
            return false;
        }
        if (!"Y".equals(SdkSettings.getTmsUuidEnabled(context))) {
            return false;
        }
        SdkSettings.setUuid(context, UUID.randomUUID().toString());
        return true;
    }
}
