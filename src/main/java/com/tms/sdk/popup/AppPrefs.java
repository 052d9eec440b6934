/*
 * Static string get and put over the private tms_sdk_prefs file. get, put and getPref are aliases
 * of the two base methods.
 */
package com.tms.sdk.popup;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's string settings, kept in one SharedPreferences file. A missing key reads as "".
 */
public class AppPrefs {
    static final String FILE = "tms_sdk_prefs";

    private static SharedPreferences sp(Context context) {
        // Uses the application context, so every caller reaches the same file whichever context it
        // passes.
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        // A null value is stored as "", so a null value and a missing key read back the same.
        // apply writes asynchronously.
        sp(context).edit().putString(key, value == null ? "" : value).apply();
    }

    public static String get(Context context, String key) {
        return getString(context, key);
    }

    public static void put(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static String getPref(Context context, String key) {
        return getString(context, key);
    }
}
