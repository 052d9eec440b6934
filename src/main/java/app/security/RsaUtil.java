/*
 * Builds RSA public keys from modulus and exponent strings decoded by UrlBase64 and encrypts text
 * with them. buildPublicKey turns each part into a decimal string with toBigIntegerString, parses
 * it back to a BigInteger and asks KeyFactory for the key. encryptRsa encrypts the UTF-8 bytes
 * with PKCS#1 padding and encodes the result with UrlBase64. Both methods log failures and rethrow
 * a plain Exception that carries only the message.
 */
package app.security;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaUtil {
    public static String toBigIntegerString(String base64Str) {
        byte[] bnMagnitude = UrlBase64.decode(base64Str);
        byte[] bnMagnitude_temp = null;
        // prepend a zero byte so the magnitude is read as a positive number
        if (bnMagnitude[0] < 0) {
            // Example: decoded bytes 0x80 0x01 would read as negative, so they become 0x00 0x80
            // 0x01, the value 32769.
            bnMagnitude_temp = new byte[bnMagnitude.length + 1];
            bnMagnitude_temp[0] = 0;
            System.arraycopy(bnMagnitude, 0, bnMagnitude_temp, 1, bnMagnitude.length);
        } else {
            bnMagnitude_temp = new byte[bnMagnitude.length];
            System.arraycopy(bnMagnitude, 0, bnMagnitude_temp, 0, bnMagnitude.length);
        }
        return new BigInteger(bnMagnitude_temp).toString();
    }

    public static String encryptRsa(String plainText, PublicKey publicKey) throws Exception {
        try {
            byte[] plainBytes = plainText.getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            byte[] cipherBytes = cipher.doFinal(plainBytes);

            String cipherStrHex = UrlBase64.encode(cipherBytes);

            return cipherStrHex;
        } catch (Exception e) {
            SsoLog.error(e.getMessage());
            throw new Exception(e.getMessage());
        }
    }

    public static String toHex(byte[] data) {
        if (data == null || data.length == 0)
            return null;

        // Each byte becomes exactly two lowercase hex digits: 0x0A gives "0a", and 0xFF gives
        // "0ff", trimmed to "ff". Null or empty input returns null, not an empty string.
        StringBuffer hexData = new StringBuffer(data.length * 2);
        String hexNum = null;

        for (int i = 0; i < data.length; i++) {
            hexNum = "0" + Integer.toHexString(0xFF & data[i]);
            hexData.append(hexNum.substring(hexNum.length() - 2));
        }

        return hexData.toString();
    }

    public static PublicKey buildPublicKey(String modulus, String publicExponent) throws Exception {
        try {
            // Goes through a decimal string so that the sign-corrected magnitude from
            // toBigIntegerString becomes the BigInteger the key spec takes.
            String bnModulusBase64 = toBigIntegerString(modulus);
            String bnPublicExponentBase64 = toBigIntegerString(publicExponent);

            BigInteger bigIntModulus = new BigInteger(bnModulusBase64);
            BigInteger bigIntPublicExponent = new BigInteger(bnPublicExponentBase64);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(bigIntModulus, bigIntPublicExponent);
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

            return publicKey;
        } catch (Exception e) {
            SsoLog.error(e.getMessage());
            throw new Exception(e.getMessage());
        }
    }
}
