/*
 * Produces random nonces and HMAC signatures, choosing between two signing keys by whether
 * DefaultConstants.getHostUrl differs from a fixed host.
 */
package app.security;

import android.util.Base64;

import java.security.SecureRandom;

import tid.sktelecom.ssolib.common.DefaultConstants;

public class TokenGenerator {
    private boolean isCustomServer() {
        return !DefaultConstants.getHostUrl().equals("https://auth.example");
    }

    public String generateNonce() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes = new byte[32];
        secureRandom.nextBytes(bytes);
        // Flags 11 combine URL_SAFE, NO_WRAP and NO_PADDING, so 32 random bytes become 43
        // characters.
        return Base64.encodeToString(bytes, 11);
    }

    public String sign(String data) {
        HmacSigner hmacSigner = new HmacSigner();
        try {
            if (isCustomServer()) {
                return hmacSigner.sign(data, "<HMAC_KEY_NON_PRODUCTION>");
            }
            return hmacSigner.sign(data, "<HMAC_KEY_PRODUCTION>");
        } catch (Exception exception) {
            SsoLog.warn(exception.toString());
            // Only logs the failure; the same exception propagates to the caller.
            throw exception;
        }
    }
}
