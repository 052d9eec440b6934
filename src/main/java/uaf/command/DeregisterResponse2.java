/*
 * A command response that adds no fields of its own; getTag reports the deregister command
 * response tag.
 */
package uaf.command;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.CommandTag;

/** DEREGISTER_CMD_RESPONSE (status only). */
public class DeregisterResponse2 extends AuthCmdResponse {
    @Override
    public CommandTag getTag() {
        return CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE;
    }
}
