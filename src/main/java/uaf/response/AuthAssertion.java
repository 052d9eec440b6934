/*
 * Mutable holder for the parts of one authentication assertion: each field is filled by its setter
 * and, where a getter exists, handed back unchanged. Byte arrays are kept and returned by
 * reference, so the filler and the readers share them. Object fields stay null and numeric fields
 * 0 until set.
 */
package uaf.response;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.AuthenticationAlgorithm;

/** A parsed UAFV1 authentication assertion (signed data fields and signature). */
public class AuthAssertion {
    /**
     * Held apart from the parsed fields below; this class derives neither from the other, so they
     * match only if both are set from the same assertion.
     */
    private byte[] signedData;
    private String aaid;
    private byte[] keyId;
    private byte[] finalChallenge;
    private byte[] signature;
    private int assertionScheme;
    private short authenticationMode;
    /**
     * Held as an AuthenticationAlgorithm constant rather than a raw number, and null until
     * setSignatureAlgorithm is called.
     */
    private AuthenticationAlgorithm signatureAlgorithm;
    private byte[] transactionContentHash;
    private byte[] authenticatorNonce;
    /**
     * A single long counter value; it reads 0 both before setCounters runs and after 0 is set, so
     * the two cases look alike.
     */
    private long counters;

    public byte[] getSignedData() { return signedData; }

    public void setSignedData(byte[] signedData) { this.signedData = signedData; }

    public String getAaid() { return aaid; }

    public void setAaid(String aaid) { this.aaid = aaid; }

    public byte[] getKeyId() { return keyId; }

    public void setKeyId(byte[] keyId) { this.keyId = keyId; }

    public byte[] getFinalChallenge() { return finalChallenge; }

    public void setFinalChallenge(byte[] finalChallenge) { this.finalChallenge = finalChallenge; }

    public byte[] getSignature() { return signature; }

    public void setSignature(byte[] signature) { this.signature = signature; }

    public void setAssertionScheme(int assertionScheme) { this.assertionScheme = assertionScheme; }

    public short getAuthenticationMode() { return authenticationMode; }

    public void setAuthenticationMode(short authenticationMode) { this.authenticationMode = authenticationMode; }

    public void setSignatureAlgorithm(AuthenticationAlgorithm signatureAlgorithm) { this.signatureAlgorithm = signatureAlgorithm; }

    public byte[] getTransactionContentHash() { return transactionContentHash; }

    public void setTransactionContentHash(byte[] transactionContentHash) { this.transactionContentHash = transactionContentHash; }

    public void setAuthenticatorNonce(byte[] authenticatorNonce) { this.authenticatorNonce = authenticatorNonce; }

    public long getCounters() { return counters; }

    public void setCounters(long counters) { this.counters = counters; }
}
