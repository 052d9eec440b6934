/*
 * Base class for the commands, holding the CommandTag fixed at construction. The constructor is
 * package-private, so only classes in this package can create or extend it directly.
 */
package uaf.message;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class UafCommand {
    private CommonConstants.CommandTag tag;
    UafCommand(CommonConstants.CommandTag tag) {
        this.tag = tag;
    }

    public CommonConstants.CommandTag getTag() {
        return tag;
    }
}
