/*
 * Carries the authenticator's answer to a register command as data: the key handle, the parsed
 * registration assertion and its raw bytes. getTag always reports the register response tag.
 */
package uaf.command;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.CommandTag;

import uaf.response.RegAssertion;

/** REGISTER_CMD_RESPONSE: the registration assertion (parsed and raw) and the key handle. */
public class AuthAssertion2 extends AuthCmdResponse {
    private byte[] keyHandle;
    private RegAssertion regAssertion;
    private byte[] rawAssertion;

    public byte[] getKeyHandle() { return keyHandle; }

    public void setKeyHandle(byte[] keyHandle) { this.keyHandle = keyHandle; }

    public RegAssertion getRegAssertion() { return regAssertion; }

    public void setRegAssertion(RegAssertion regAssertion) { this.regAssertion = regAssertion; }

    public byte[] getRawAssertion() { return rawAssertion; }

    /**
     * The setters keep the given array reference rather than a copy, so later changes to the array
     * show through the getters.
     */
    public void setRawAssertion(byte[] rawAssertion) { this.rawAssertion = rawAssertion; }

    @Override
    public CommandTag getTag() {
        return CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE;
    }
}
