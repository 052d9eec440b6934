/*
 * A command response that adds no fields of its own; getTag reports the open-settings command
 * response tag.
 */
package uaf.command;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.CommandTag;

/** OPEN_SETTINGS_CMD_RESPONSE (status only). */
public class DeregistrationListener extends AuthCmdResponse {
    @Override
    public CommandTag getTag() {
        return CommandTag.TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE;
    }
}
