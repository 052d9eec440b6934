/*
 * Parses the bytes with a CertificateFactory, re-encodes the parsed certificate, digests that with
 * SHA-1 and encodes the digest with Android's Base64.
 */
package util2;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class CertificateFingerprint {

    /**
     * X.509 인증서의 SHA-1 지문을 패딩과 줄바꿈 없는 Base64 문자열로 반환한다. 실패하면 null.
     */
    public static String sha1Fingerprint(byte[] certBytes) {

        String fingerprint = null;

        try {
            InputStream inStream = new ByteArrayInputStream(certBytes);
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(inStream);
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            // Hashes getEncoded(), the DER form of the parsed certificate, so PEM input gives the
            // same fingerprint as its DER bytes.
            byte[] cred = sha1.digest(cert.getEncoded());

            // A 20-byte SHA-1 digest would be 28 Base64 characters with one '=' of padding;
            // NO_PADDING leaves 27.
            fingerprint = Base64.encodeToString(cred, Base64.NO_PADDING | Base64.NO_WRAP);

        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Only certificate and algorithm failures are caught; a null certBytes throws from the
        // stream constructor instead.
        return fingerprint;
    }

}
