/*
 * Pairs one signing assertion with its scheme name, both set by the client. Like the registration
 * form, it has no getters, so only reflection reads the fields.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

/** UAF AuthenticatorSignAssertion {assertionScheme, assertion}. */
public class AuthenticatorSignAssertion {
    private String assertionScheme;
    private String assertion;

    public void setAssertion(String assertion) { this.assertion = assertion; }

    public void setAssertionScheme(String assertionScheme) { this.assertionScheme = assertionScheme; }
}
