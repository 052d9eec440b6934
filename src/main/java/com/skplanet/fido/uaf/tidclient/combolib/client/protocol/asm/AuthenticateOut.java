/*
 * Read-only result of an ASM authenticate call, holding the assertion string and its scheme,
 * filled by deserialization.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

/** ASM Authenticate response data. */
public class AuthenticateOut {
    private String assertion;
    private String assertionScheme;

    public String getAssertion() { return assertion; }

    public String getAssertionScheme() { return assertionScheme; }
}
