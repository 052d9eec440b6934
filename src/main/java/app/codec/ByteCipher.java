package app.codec;

import java.util.Base64;

/** Standard Base64 (with padding) over bytes: the text form the URL-safe variant is made from. */
public class ByteCipher {
    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return Base64.getDecoder().decode(data);
    }
}
