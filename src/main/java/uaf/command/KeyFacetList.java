/*
 * Response data wrapping a list of AppRegistration entries fixed at construction; there is no
 * setter, and the getter returns that same list object.
 */
package uaf.command;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AppRegistration;

import java.util.List;

/** ASM GetRegistrations response data {appRegs}. */
public class KeyFacetList extends ResponseData {
    private List<AppRegistration> appRegs;

    public KeyFacetList(List<AppRegistration> appRegs) {
        this.appRegs = appRegs;
    }

    public List<AppRegistration> getAppRegs() { return appRegs; }
}
