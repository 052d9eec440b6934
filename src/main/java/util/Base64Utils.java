/*
 * isBase64Url checks text against a regex, and encodeBase64 turns the UTF-8 bytes into URL-safe
 * text with no padding or line breaks.
 */
package util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Helpers for URL-safe base64 strings
 * 
 */
public class Base64Utils {

	public static boolean isBase64Url(String value) {
		// Accepts whole groups of four alphabet chars, with whitespace around groups, and a final
		// partial group of any length. Any '=' padding fails, a blank string passes, and a null
		// value throws NullPointerException.
		return value.matches("^\\s*(?:(?:[A-Za-z0-9\\-_]{4})+\\s*)*[A-Za-z0-9\\-_]*\\s*$");
	}

	public static String encodeBase64(String value) {
		String encodeStr = null;
		try {
			// Java always supports UTF-8, so the catch and the null result it leaves are not
			// reached. Example: "hi" encodes to "aGk" with no trailing '='.
			encodeStr = Base64.encodeToString(value.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodeStr;
	}
}
