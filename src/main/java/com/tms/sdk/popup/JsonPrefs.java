package com.tms.sdk.popup;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's second store: device-cert status, session time, read and click lists, badge counters.
 * A missing string reads as "", a missing number as 0 unless a default is given.
 */
public class JsonPrefs {
    private final SharedPreferences sp;

    public JsonPrefs(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("tms_sdk_json_prefs", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return sp.getString(key, "");
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return sp.getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public int getIntOrDefault(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        return sp.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }
}
