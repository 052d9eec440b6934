/*
 * Encrypts a string with AES in CBC mode and returns Base64 text, taking the key from the letters
 * of a second string. encrypt turns the plaintext into UTF-8 bytes, gets the key from buildKey and
 * pairs it with a fixed 16-byte IV. It encodes the ciphertext without line breaks, and on any
 * failure it returns the input unchanged.
 */
package sk.com.talsavia;

import android.util.Base64;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper {

    public static String encrypt(String value, String secondKey) {

        try {

            byte[] clean = value.getBytes("UTF-8");

            // Generate key
            byte[] finalKey = buildKey(secondKey).getBytes();
            IvParameterSpec ivParameterSpec = new IvParameterSpec("9kjq36ie8dkc1qxv".getBytes());

            // buildKey always returns 32 ASCII characters, so this is a 256-bit AES key.
            SecretKeySpec skeySpec = new SecretKeySpec(finalKey, "AES");

            // Encrypt.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
            byte[] encrypted = cipher.doFinal(clean);

            // Encode to base64
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on any exception, including a null value or a null key string, so callers get
        // the plaintext back instead of an error.
        return value;
    }

    /**
     * Keeps only ASCII letters and takes the first eight, plus the last eight in reversed order.
     * It pads short runs with '0' on the right and on the left of the reversed copy, then returns
     * forward+reverse+forward+reverse. Example: "ab1c" gives "abc00000" and "00000cba", so the key
     * is abc0000000000cbaabc0000000000cba.
     */
    public static String buildKey(String secondKey) {
        // get char only
        String key = "";
        Pattern p1 = Pattern.compile("[a-zA-Z]");
        Matcher matcher = p1.matcher(secondKey);
        while (matcher.find()) key += matcher.group();

        // reversed copy of the letters
        String finalKey = key;
        String revKey = new StringBuffer(finalKey).reverse().toString();

        // get 8 character length key text
        if (finalKey.length() > 8) {
            finalKey = finalKey.substring(0, 8);
            revKey = revKey.substring(0, 8);
        }

        // concat zero if key text is less than 8 character
        for (int i = finalKey.length(); i < 8; i++) {
            finalKey += "0";
            revKey = "0" + revKey;
        }

        finalKey += revKey + finalKey + revKey;

        return finalKey;
    }

}
