/*
 * Payload-free command tagged TAG_UAFV1_OPEN_SETTINGS_CMD. setPriority accepts a value and ignores
 * it.
 */
package uaf.message;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class OpenSettingsCommand extends UafCommand {
    public OpenSettingsCommand() {
        super(CommonConstants.CommandTag.TAG_UAFV1_OPEN_SETTINGS_CMD);
    }

    public void setPriority(int priority) {

    }
}
