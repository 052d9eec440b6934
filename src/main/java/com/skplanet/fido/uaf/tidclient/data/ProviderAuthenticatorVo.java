/*
 * Holds one provider key as a user name and an authenticator index, with plain getters and
 * setters. The index is a primitive int, so it reads 0 until it is set, and toString prints both
 * values.
 */
package com.skplanet.fido.uaf.tidclient.data;

/** One key of a provider app: user name and authenticator index. */
public class ProviderAuthenticatorVo {
    private String userName;
    private int authenticatorIndex;

    public String getUserName() { return userName; }

    public void setUserName(String userName) { this.userName = userName; }

    public int getAuthenticatorIndex() { return authenticatorIndex; }

    public void setAuthenticatorIndex(int authenticatorIndex) { this.authenticatorIndex = authenticatorIndex; }

    @Override
    public String toString() {
        return "ProviderAuthenticatorVo{userName=" + userName + ", authenticatorIndex=" + authenticatorIndex + "}";
    }
}
