/*
 * Wraps the app's default SharedPreferences for three FIDO settings: the duplication flag, the
 * passcode failure count and the advertising ID. getInstance builds a fresh wrapper on every call,
 * so this class holds no state of its own and every read and write goes to the shared preference
 * file. Unset values read as false, 0 or null.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefStore {

	public static final String PREF_FIDO_ENABLE_FIDO_DUPLICATION = "PREF_FIDO_ENABLE_FIDO_DUPLICATION";
	public static final String PREF_FIDO_PASSCODE_FAIL_ERROR_COUNT = "PREF_FIDO_PASSCODE_FAIL_ERROR_COUNT";

	public static final String PREF_PROVIDER_ADID = "PREF_PROVIDER_ADID";

	private SharedPreferences pref;

	private PrefStore(Context context) {
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static PrefStore getInstance(Context context) {
		return new PrefStore(context);
	}

	public void setDuplicationEnabled(boolean enable) {
		putValue(PREF_FIDO_ENABLE_FIDO_DUPLICATION, enable);
	}
	public boolean isDuplicationEnabled() {
		return getBooleanPref(PREF_FIDO_ENABLE_FIDO_DUPLICATION, false);
	}
	public boolean getBooleanPref(final String key, boolean defValue) {
		return pref.getBoolean(key, defValue);
	}

	public int getPasscodeFailCount() {
		return getIntPref(PREF_FIDO_PASSCODE_FAIL_ERROR_COUNT);
	}

	public void setPasscodeFailCount(int passcodeFailCount) {
		putValue(PREF_FIDO_PASSCODE_FAIL_ERROR_COUNT, passcodeFailCount);
	}

	public int getIntPref(final String key) {
		return pref.getInt(key, 0);
	}

	public String getStringPref(final String key) {
		return pref.getString(key, null);
	}

	public void putValue(String key, Object value) {
		SharedPreferences.Editor edit = pref.edit();

		// A null value writes nothing, so setAdvertisingId(null) keeps the ID saved before.
		if (value == null) {
			return;
		} else if (value instanceof String) {
			edit.putString(key, value.toString());
		} else if (value instanceof Integer) {
			edit.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			edit.putBoolean(key, (Boolean) value);
		}
		// commit writes synchronously. A value that is not a String, Integer or Boolean reaches
		// this point with no edits, so nothing is stored.
		edit.commit();
	}

	public void setAdvertisingId(String adId) {
        putValue(PREF_PROVIDER_ADID, adId);
    }

	public String getAdvertisingId() {
		return getStringPref(PREF_PROVIDER_ADID);
	}
}
