/*
 * Reads typed values from org.json objects with lenient defaults. A missing or JSON-null key
 * yields 0 for ints, "" for strings and null for arrays, while a value of the wrong type comes out
 * as an unchecked JSONException through sneakyThrow. The FromString variants parse the text first
 * and fall back to the same defaults.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject and JSONArray utils
 */
public class JsonUtils {
	public static int getIntFromString(String jsonStr, String key) {
		try {
			// The JSONException that getInt throws sneakily is still a JSONException at runtime,
			// so this catch turns a value of the wrong type into 0 as well as unparsable text.
			return getInt(new JSONObject(jsonStr), key);
		} catch (JSONException e) {
			return 0;
		}
	}

	public static JSONArray getJsonArray(JSONObject json, String key) {
		if (json == null || json.isNull(key)) {
			return null;
		}
		
		try {
			return json.getJSONArray(key);
		} catch (JSONException e) {
			throw sneakyThrow(e);
		}
	}

	public static boolean isValidJson(String json) {
		if (TextUtils.isEmpty(json)) return false;
		try {
			// Only a top-level object passes, so a valid array such as "[1]" returns false.
			new JSONObject(json);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public static int getInt(JSONObject json, String key) {
		if (json == null || json.isNull(key)) {
			return 0;
		}
		
		try {
			return json.getInt(key);
		} catch (JSONException e) {
			throw sneakyThrow(e);
		}
	}

	public static String getStringFromString(String jsonStr, String key) {
		try {
			return getString(new JSONObject(jsonStr), key);
		} catch (JSONException e) {
			return "";
		}
	}

	public static String getString(JSONObject json, String key) {
		if (json == null || json.isNull(key)) {
			return "";
		}

		try {
			return json.getString(key);
		} catch (JSONException e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows the checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The erased cast rethrows the original exception unchanged; the RuntimeException return
		// type only lets callers write throw sneakyThrow(e) so the compiler sees the branch end.
		throw (T) thrown;
	}
}
