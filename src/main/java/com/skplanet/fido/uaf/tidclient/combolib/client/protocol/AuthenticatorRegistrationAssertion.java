/*
 * Pairs one registration assertion with its scheme name, both set by the client. The class has no
 * getters, so only reflection reads the values.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

/** UAF AuthenticatorRegistrationAssertion {assertionScheme, assertion}. */
public class AuthenticatorRegistrationAssertion {
    private String assertionScheme;
    private String assertion;

    public void setAssertion(String assertion) { this.assertion = assertion; }

    public void setAssertionScheme(String assertionScheme) { this.assertionScheme = assertionScheme; }
}
