/*
 * Makes random session ids from 16 bytes drawn from one shared SecureRandom. The bytes are base64
 * encoded URL-safe with no padding or line breaks, so each id is always 22 characters.
 */
package util2;

import android.util.Base64;

import java.security.SecureRandom;

/** Random session ids (16 random bytes, base64url). */
public final class TokenGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();

    private TokenGenerator() {
    }

    public static String generate() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
