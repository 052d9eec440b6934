/*
 * Static helpers convert text to and from URL-safe Base64 without padding or line breaks (flags
 * 11), and hash text with SHA-256 into single-line standard Base64 (flag 2).
 */
package app.base;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encoding {
    public static String decodeBase64(String str) {
        return new String(Base64.decode(str, 11));
    }

    public static String encodeBase64(String str) {
        return Base64.encodeToString(str.getBytes(), 11);
    }

    public static String sha256Base64(String str) {
        MessageDigest instance;
        try {
            instance = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Without a SHA-256 provider the method returns an empty string instead of throwing.
            return "";
        }
        instance.update(str.getBytes());
        return Base64.encodeToString(instance.digest(), 2);
    }
}
