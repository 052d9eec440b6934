/*
 * Command tagged TAG_UAFV1_SIGN_CMD that carries a user id, a challenge, a facet id, a signature
 * and a list of data arrays. Unlike the register command, facetId here is a byte array. setExtra
 * and setPriority discard their arguments. The list and arrays are stored as given, so later
 * changes by the caller show through the getters.
 */
package uaf.message;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

import java.util.List;

public class SignCommand extends UafCommand {
    private String userId;
    private byte[] challenge;
    private byte[] facetId;
    private byte[] signature;
    private List<byte[]> dataList;

    public SignCommand() {
        super(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD);
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDataList(List<byte[]> dataList) {
        this.dataList = dataList;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    public String getUserId() {
        return userId;
    }

    public void setFacetId(byte[] facetId) {
        this.facetId = facetId;
    }

    public void setExtra(byte[] extra) {
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public List<byte[]> getDataList() {
        return dataList;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getFacetId() {
        return facetId;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setPriority(int priority) {
    }
}
