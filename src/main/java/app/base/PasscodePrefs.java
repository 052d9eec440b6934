/*
 * Keeps a passcode in the app's default SharedPreferences under one fixed key, built on generic
 * string get and put helpers; getInstance returns a fresh wrapper on each call, and every wrapper
 * reads the same preferences.
 */
package app.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PasscodePrefs {
    private SharedPreferences prefs;

    private PasscodePrefs(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PasscodePrefs getInstance(Context context) {
        return new PasscodePrefs(context);
    }

    public String getPasscode() {
        return getString("KEY_PASSCODE_PREF_KEY");
    }

    public String getString(String str) {
        // Yields null for a key that was never stored.
        return this.prefs.getString(str, null);
    }

    // Empty values are ignored and never stored.
    public void putString(String str, String str2) {
        SharedPreferences.Editor edit = this.prefs.edit();
        if (!TextUtils.isEmpty(str2)) {
            edit.putString(str, str2);
            edit.commit();
        }
    }

    public void savePasscode(String str) {
        // putString drops an empty passcode, so the previously saved one stays in place.
        putString("KEY_PASSCODE_PREF_KEY", str);
    }
}
