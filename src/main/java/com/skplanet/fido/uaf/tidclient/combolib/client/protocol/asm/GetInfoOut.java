/*
 * Read-only GetInfo result holding the authenticator list; the list stays null if the answer
 * carried none.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import java.util.List;

/** ASM GetInfo response data. */
public class GetInfoOut {
    private List<AuthenticatorInfo> authenticators;

    public List<AuthenticatorInfo> getAuthenticators() { return authenticators; }
}
