/*
 * Mutable holder for the parts of one registration assertion, filled field by field through
 * setters and read back through getters. Byte arrays pass in and out by reference, with no copies.
 * The format, algorithm and attestation type are held as enum constants that stay null until set,
 * while the numeric fields default to 0.
 */
package uaf.response;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.AuthenticationAlgorithm;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.PubKeyRepresentationFormat;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.UAFProtocolTag;

/** A parsed UAFV1 registration assertion (KRD fields, attestation type, signature, certificate). */
public class RegAssertion {
    /**
     * Kept alongside the parsed key fields below; nothing here checks that they came from the same
     * bytes.
     */
    private byte[] keyData;
    private String aaid;
    private byte[] keyId;
    private byte[] finalChallenge;
    /**
     * Raw public key bytes exactly as set; this class does no parsing of them.
     */
    private byte[] publicKey;
    /**
     * Two separate counters, each held as a long and each 0 until its own setter runs; this class
     * gives neither one a meaning.
     */
    private long counter1;
    private long counter2;
    private int assertionScheme;
    private short authenticationMode;
    private AuthenticationAlgorithm signatureAlgorithm;
    private PubKeyRepresentationFormat pubKeyFormat;
    /**
     * Stored as a UAFProtocolTag constant rather than a short code, so readers compare it against
     * the tag constants.
     */
    private UAFProtocolTag attestationType;
    /**
     * Raw signature bytes kept apart from keyData; this class does no verification.
     */
    private byte[] signature;
    /**
     * Raw certificate bytes as set, or null when setAttestationCert was never called.
     */
    private byte[] attestationCert;

    public byte[] getKeyData() { return keyData; }

    public void setKeyData(byte[] keyData) { this.keyData = keyData; }

    public String getAaid() { return aaid; }

    public void setAaid(String aaid) { this.aaid = aaid; }

    public byte[] getKeyId() { return keyId; }

    public void setKeyId(byte[] keyId) { this.keyId = keyId; }

    public byte[] getFinalChallenge() { return finalChallenge; }

    public void setFinalChallenge(byte[] finalChallenge) { this.finalChallenge = finalChallenge; }

    public byte[] getPublicKey() { return publicKey; }

    public void setPublicKey(byte[] publicKey) { this.publicKey = publicKey; }

    public long getCounter1() { return counter1; }

    public void setCounter1(long counter1) { this.counter1 = counter1; }

    public long getCounter2() { return counter2; }

    public void setCounter2(long counter2) { this.counter2 = counter2; }

    public void setAssertionScheme(int assertionScheme) { this.assertionScheme = assertionScheme; }

    public void setAuthenticationMode(short authenticationMode) { this.authenticationMode = authenticationMode; }

    public AuthenticationAlgorithm getSignatureAlgorithm() { return signatureAlgorithm; }

    public void setSignatureAlgorithm(AuthenticationAlgorithm signatureAlgorithm) { this.signatureAlgorithm = signatureAlgorithm; }

    public PubKeyRepresentationFormat getPubKeyFormat() { return pubKeyFormat; }

    public void setPubKeyFormat(PubKeyRepresentationFormat pubKeyFormat) { this.pubKeyFormat = pubKeyFormat; }

    public UAFProtocolTag getAttestationType() { return attestationType; }

    public void setAttestationType(UAFProtocolTag attestationType) { this.attestationType = attestationType; }

    public byte[] getSignature() { return signature; }

    public void setSignature(byte[] signature) { this.signature = signature; }

    public byte[] getAttestationCert() { return attestationCert; }

    public void setAttestationCert(byte[] attestationCert) { this.attestationCert = attestationCert; }
}
