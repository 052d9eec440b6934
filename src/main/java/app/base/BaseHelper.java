package app.base;

import java.security.SecureRandom;

/** Small helpers of the authenticator: the random first half (16 bytes) of a new keyID. */
public final class BaseHelper {
    private static final SecureRandom RANDOM = new SecureRandom();

    private BaseHelper() {
    }

    public static byte[] randomPrefix() {
        byte[] prefix = new byte[16];
        RANDOM.nextBytes(prefix);
        return prefix;
    }
}
