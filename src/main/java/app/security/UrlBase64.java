/*
 * Converts between bytes and URL-safe text by rewriting ByteCipher output: encode maps "+" to "-"
 * and "/" to "_" and drops "="; decode reverses the mapping and restores the padding. Both return
 * null only if UTF-8 is unsupported.
 */
package app.security;

import java.io.UnsupportedEncodingException;

import app.codec.ByteCipher;

public class UrlBase64 {
    static String encode(byte[] data) {
        try {
            return new String(ByteCipher.encode(data), "UTF-8").replaceAll("\\+", "-").replaceAll("/", "_").replaceAll("=", "");
        } catch (UnsupportedEncodingException exception) {
        }
        return null;
    }

    static byte[] decode(String value) {
        try {
            String str = value.replaceAll("-", "\\+").replaceAll("_", "/");
            int padding = 0;
            if (str.length() % 4 != 0) {
                // Pads to a multiple of 4, e.g. length 10 gets two "=" to reach 12.
                padding = 4 - str.length() % 4;
            }
            for (int j = 0; j < padding; j++) {
                str = str.concat("=");
            }
            return ByteCipher.decode(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException exception) {
        }
        return null;
    }
}
