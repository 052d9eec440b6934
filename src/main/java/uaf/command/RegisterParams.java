package uaf.command;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.CommandTag;

import uaf.response.AuthAssertion;

import java.util.List;

/**
 * SIGN_CMD_RESPONSE: either the authentication assertion (parsed and raw) or, when several keys
 * matched, the list of username / key handle pairs to choose from.
 */
public class RegisterParams extends AuthCmdResponse {
    private AuthAssertion authAssertion;
    private byte[] rawAssertion;
    private List<AuthKeyRecord> usernameAndKeyHandles;

    public AuthAssertion getAuthAssertion() { return authAssertion; }

    public void setAuthAssertion(AuthAssertion authAssertion) { this.authAssertion = authAssertion; }

    public byte[] getRawAssertion() { return rawAssertion; }

    public void setRawAssertion(byte[] rawAssertion) { this.rawAssertion = rawAssertion; }

    public List<AuthKeyRecord> getAuthRecords() { return usernameAndKeyHandles; }

    public void setUsernameAndKeyHandles(List<AuthKeyRecord> usernameAndKeyHandles) { this.usernameAndKeyHandles = usernameAndKeyHandles; }

    @Override
    public CommandTag getTag() {
        return CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE;
    }
}
