/*
 * Command with no payload, identified only by the TAG_UAFV1_GETINFO_CMD tag passed to UafCommand.
 */
package uaf.message;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class GetInfoCommand extends UafCommand {
    public GetInfoCommand() {
        super(CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD);
    }
}
