/*
 * Read-only result of an ASM register call, holding the assertion string and its scheme, filled by
 * deserialization.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

/** ASM Register response data. */
public class RegisterOut {
    private String assertion;
    private String assertionScheme;

    public String getAssertion() { return assertion; }

    public String getAssertionScheme() { return assertionScheme; }
}
