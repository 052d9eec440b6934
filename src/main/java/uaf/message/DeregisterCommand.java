/*
 * Command tagged TAG_UAFV1_DEREGISTER_CMD that carries a user id, a facet id and a key handle
 * through plain setters and getters. keyHandle is kept as the given array reference, so later
 * changes by the caller show through getKeyHandle.
 */
package uaf.message;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class DeregisterCommand extends UafCommand {
    private String userId;
    private String facetId;
    private byte[] keyHandle;

    public DeregisterCommand() {
        super(CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD);
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setKeyHandle(byte[] keyHandle) {
        this.keyHandle = keyHandle;
    }

    public String getUserId() {
        return userId;
    }

    public void setFacetId(String facetId) {
        this.facetId = facetId;
    }

    public String getFacetId() {
        return facetId;
    }

    public byte[] getKeyHandle() {
        return keyHandle;
    }

    /**
     * Accepts a priority but stores nothing.
     */
    public void setPriority(int priority) {
    }
}
