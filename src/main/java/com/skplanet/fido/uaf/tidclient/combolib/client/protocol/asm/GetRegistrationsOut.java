/*
 * Read-only GetRegistrations result holding the per-appID keyID registrations; the list is null
 * when the answer omitted them.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import java.util.List;

/** ASM GetRegistrations response data. */
public class GetRegistrationsOut {
    private List<AppRegistration> appRegs;

    public List<AppRegistration> getAppRegs() { return appRegs; }
}
