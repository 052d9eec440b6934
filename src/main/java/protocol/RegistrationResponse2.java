/*
 * Holds the authenticator list from an ASM GetInfo reply, under the ResponseData type that the
 * command code passes around.
 */
package protocol;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;

import uaf.command.ResponseData;

import java.util.List;

/** ASM GetInfo response data (GetInfoOut): the authenticators this ASM serves. */
public class RegistrationResponse2 extends ResponseData {
    private List<AuthenticatorInfo> authenticators;

    /**
     * Keeps the caller's list reference as it is; null is accepted.
     */
    public RegistrationResponse2(List<AuthenticatorInfo> authenticators) {
        this.authenticators = authenticators;
    }

    public List<AuthenticatorInfo> getAuthenticators() { return authenticators; }
}
