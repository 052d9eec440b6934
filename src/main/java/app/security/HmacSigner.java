/*
 * Computes an HMAC-SHA256 over the UTF-8 bytes of a string, keyed by the UTF-8 bytes of another
 * string, and returns the tag as UrlBase64 text; any failure is rethrown unchecked.
 */
package app.security;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {
    /**
     * A null key or null data fails at getBytes before any MAC work is done.
     */
    private byte[] hmacSha256(String data, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(keySpec);
            return mac.doFinal(data.getBytes("UTF-8"));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public String sign(String data, String key) {
        return UrlBase64.encode(hmacSha256(data, key));
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
