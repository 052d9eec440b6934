/*
 * Encrypts and decrypts data with AES in ECB mode with PKCS7 padding, using a key taken from a
 * caller's UrlBase64 string, a freshly generated 256-bit key, or bytes from JNIModule for an app's
 * package name. Each encrypt or decrypt call builds a new Cipher from encodedKey, and ciphertext
 * travels as UrlBase64 text. Failures are logged through SsoLog and rethrown unchecked as a
 * generic exception that carries no cause.
 */
package app.security;

import android.content.Context;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import tid.sktelecom.ssolib.JNIModule;

public class AesCrypto {
    /**
     * Holds the key as UrlBase64 text; it stays null when the native module returns no key.
     */
    private String keyString = null;
    private byte[] encodedKey = null;

    /**
     * A null or empty key gets a new random key, which the caller can read back through
     * getKeyString to reuse it later.
     */
    public AesCrypto(String key) {
        if ((key == null) || ("".equals(key))) {
            this.keyString = generateKey();
        } else {
            this.keyString = key;
        }
        this.encodedKey = UrlBase64.decode(this.keyString);
    }

    public AesCrypto(Context context, int uid) {
        try {
            this.encodedKey = JNIModule.getEncKey(DeviceUtils.getPackageNameForUid(context, uid));
        } catch (Exception exception) {
            SsoLog.warn(exception.toString());
            throw sneakyThrow(exception);
        }
        // A null key is left in place, so later cipher calls fail inside createCipher and surface
        // as encrypt or decrypt exceptions.
        if (this.encodedKey != null) {
            this.keyString = UrlBase64.encode(this.encodedKey);
        }
    }

    private String generateKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            return UrlBase64.encode(keyGenerator.generateKey().getEncoded());
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private Cipher createCipher(int mode)

    {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(this.encodedKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(mode, keySpec);
            return cipher;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public String decrypt(String value) {
        if ((value == null) || ("".equals(value))) {
            return value;
        }
        try {
            // Mode 2 is Cipher.DECRYPT_MODE; the input is UrlBase64 ciphertext as produced by
            // encryptString.
            Cipher cipher = createCipher(2);
            byte[] encrypted = UrlBase64.decode(value);
            return new String(cipher.doFinal(encrypted), "UTF-8");
        } catch (Exception exception) {
            SsoLog.error(exception.getMessage());
            throw sneakyThrow(new Exception("decrypt exception"));
        }
    }

    /**
     * Unlike encryptString, this has no empty check: an empty array still yields one padded block.
     */
    public String encrypt(byte[] data) {
        try {
            Cipher cipher = createCipher(1);
            return UrlBase64.encode(cipher.doFinal(data));
        } catch (Exception exception) {
            SsoLog.error(exception.getMessage());
            throw sneakyThrow(new Exception("encrypt exception"));
        }
    }

    public String getKeyString() {
        return this.keyString;
    }

    public String encryptString(String value) {
        if ((value == null) || ("".equals(value))) {
            return value;
        }
        try {
            Cipher cipher = createCipher(1);
            return UrlBase64.encode(cipher.doFinal(value.getBytes("UTF-8")));
        } catch (Exception exception) {
            SsoLog.error(exception.getMessage());
            throw sneakyThrow(new Exception("encrypt exception"));
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
