/*
 * Checks AesCrypto and RsaUtil against plain JCA ciphers. It covers the length and format of the
 * key text, and AES output that a JCA AES/ECB/PKCS5 cipher decrypts with the decoded key text. It
 * also covers null and empty pass-through, and an RSA session key that the matching private key
 * decrypts back to the AES key text.
 */
package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The encryption rules the server relies on: AES key text, AES round trips, the RSA session key. */
@RunWith(RobolectricTestRunner.class)
public class CryptoRulesTest {
    /**
     * URL-safe, unpadded base64, the form in which RsaUtil receives the modulus and exponent.
     */
    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    @Test
    public void aesKey_isUnpaddedUrlBase64Of32Bytes_andRoundTrips() throws Exception {
        AesCrypto crypto = new AesCrypto(null);
        // 43 characters hold 32 bytes in unpadded base64: 256 bits at 6 per character is 42.67,
        // rounded up to 43.
        assertEquals(43, crypto.getKeyString().length());
        String secret = "sso-token+/=한글";
        String encrypted = crypto.encryptString(secret);
        // No '=' anywhere means the output is unpadded base64.
        assertEquals(-1, encrypted.indexOf('='));
        assertEquals(secret, new AesCrypto(crypto.getKeyString()).decrypt(encrypted));

        // what the server does with the same key text: AES/ECB/PKCS5 over the raw key bytes
        Cipher server = Cipher.getInstance("AES/ECB/PKCS5Padding");
        server.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getUrlDecoder().decode(crypto.getKeyString()), "AES"));
        assertEquals(secret, new String(server.doFinal(Base64.getUrlDecoder().decode(encrypted)), "UTF-8"));
    }

    @Test
    public void aes_emptyValuesPassThrough_wrongKeyFails() {
        AesCrypto crypto = new AesCrypto(null);
        assertEquals("", crypto.encryptString(""));
        assertEquals(null, crypto.decrypt(null));
        String encrypted = crypto.encryptString("value");
        // Decrypting with a second AesCrypto(null) may throw or may give other text; either
        // outcome passes.
        try {
            String other = new AesCrypto(null).decrypt(encrypted);
            assertNotEquals("value", other);
        } catch (Exception expected) {
            // bad padding: the usual outcome with a wrong key
        }
    }

    @Test
    public void rsaSessionKey_isTheKeyTextEncryptedWithTheServersKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        // toByteArray is two's complement, so a modulus with its top bit set gains a leading 0
        // sign byte.
        byte[] modulus = pub.getModulus().toByteArray();
        // the server sends the magnitude without the sign byte
        String n = b64(modulus[0] == 0 ? Arrays.copyOfRange(modulus, 1, modulus.length) : modulus);
        String e = b64(pub.getPublicExponent().toByteArray());
        // toBigIntegerString must turn the URL-safe base64 magnitude back into the decimal digits
        // of the same modulus.
        assertEquals(pub.getModulus(), new BigInteger(RsaUtil.toBigIntegerString(n)));

        String keyText = new AesCrypto(null).getKeyString();
        String sessionKey = RsaUtil.encryptRsa(keyText, RsaUtil.buildPublicKey(n, e));

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // After URL-safe base64 decoding, the private key under RSA/ECB/PKCS1Padding must give
        // back the exact key text.
        assertEquals(keyText, new String(rsa.doFinal(Base64.getUrlDecoder().decode(sessionKey)), "UTF-8"));
    }

    @Test
    public void rsa_badKeyMaterial_fails() {
        try {
            RsaUtil.encryptRsa("k", RsaUtil.buildPublicKey("", ""));
            fail("no key, no session key");
        } catch (Exception expected) {
        }
    }
}
