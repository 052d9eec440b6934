/*
 * Command tagged TAG_UAFV1_REGISTER_CMD that carries a user id, a challenge, a facet id and
 * attestation bytes through setters and getters. setVersion, setExtra and setPriority accept
 * values but store nothing, so those values cannot be read back. Byte arrays are kept by
 * reference.
 */
package uaf.message;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class RegisterCommand extends UafCommand {
    private String userId;
    private byte[] challenge;
    private String facetId;
    private byte[] attestation;

    public RegisterCommand() {
        super(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD);
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    public String getUserId() {
        return userId;
    }

    public void setFacetId(String facetId) {
        this.facetId = facetId;
    }

    public void setAttestation(byte[] attestation) {
        this.attestation = attestation;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public String getFacetId() {
        return facetId;
    }

    public byte[] getAttestation() {
        return attestation;
    }

    public void setVersion(int version) {

    }

    public void setExtra(byte[] extra) {


    }

    public void setPriority(int priority) {
    }
}
