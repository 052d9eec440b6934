/*
 * A get-info command response whose API version and per-authenticator ConsentInfo list are filled
 * through setters and read back unchanged; getTag reports the get-info response tag.
 */
package uaf.command;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.CommandTag;

import app.tcf.ConsentInfo;

import java.util.List;

/** GETINFO_CMD_RESPONSE: API version and one ConsentInfo (authenticator info) per authenticator. */
public class GetInfoResponse2 extends AuthCmdResponse {
    private short apiVersion;
    /**
     * Null until setAuthenticatorInfos runs; the getter and setter pass the same list object, with
     * no copy.
     */
    private List<ConsentInfo> authenticatorInfos;

    public short getApiVersion() { return apiVersion; }

    public void setApiVersion(short apiVersion) { this.apiVersion = apiVersion; }

    public List<ConsentInfo> getAuthenticatorInfos() { return authenticatorInfos; }

    public void setAuthenticatorInfos(List<ConsentInfo> authenticatorInfos) { this.authenticatorInfos = authenticatorInfos; }

    @Override
    public CommandTag getTag() {
        return CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE;
    }
}
