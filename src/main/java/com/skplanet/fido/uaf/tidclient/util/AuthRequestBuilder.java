/*
 * Collects the parameters of an authorize request made with a chosen authenticator and turns them
 * into a map or a JSON body. The four constructor values are fixed and the rest are set
 * afterwards. toParams reads every field at call time, so a setter called later changes the next
 * result. toString serializes that map with Gson.
 */
package com.skplanet.fido.uaf.tidclient.util;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.data.AuthenticatorResult;

import java.util.LinkedHashMap;
import java.util.Map;

/** An OIDC authorize request by a FIDO authenticator, as the RP server takes it (JSON body). */
public class AuthRequestBuilder {
    private final AuthenticatorResult.AuthenticatorInfo authenticator;
    private final AuthenticatorResult.AMRInfo amrInfo;
    private final String state;
    private final String nonce;
    /**
     * Token and cookie values have plain void setters, so they cannot be chained like the setters
     * further down.
     */
    private String accessToken;
    private String cookie;
    private String tidToken;
    private Request.RESPONSE_TYPE responseType;
    private Request.DISPLAY display;
    private Request.PROMPT prompt;
    private String redirectUri;
    /**
     * Boxed so that an unset value stays null and is dropped from the params, while an explicit 0
     * is still sent.
     */
    private Integer maxAge;
    private String acrValues;

    public AuthRequestBuilder(AuthenticatorResult.AuthenticatorInfo authenticator, AuthenticatorResult.AMRInfo amrInfo, String state, String nonce) {
        this.authenticator = authenticator;
        this.amrInfo = amrInfo;
        this.state = state;
        this.nonce = nonce;
    }

    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }

    public void setCookie(String cookie) { this.cookie = cookie; }

    public void setTidToken(String tidToken) { this.tidToken = tidToken; }

    public AuthRequestBuilder setResponseType(Request.RESPONSE_TYPE responseType) {
        this.responseType = responseType;
        return this;
    }

    public AuthRequestBuilder setDisplay(Request.DISPLAY display) {
        this.display = display;
        return this;
    }

    public AuthRequestBuilder setPrompt(Request.PROMPT prompt) {
        this.prompt = prompt;
        return this;
    }

    public AuthRequestBuilder setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }

    public AuthRequestBuilder setMaxAge(Integer maxAge) {
        this.maxAge = maxAge;
        return this;
    }

    public AuthRequestBuilder setAcrValues(String acrValues) {
        this.acrValues = acrValues;
        return this;
    }

    public AuthenticatorResult.AuthenticatorInfo getAuthenticator() { return authenticator; }

    public AuthenticatorResult.AMRInfo getAmrInfo() { return amrInfo; }

    /** The request parameters; absent values are left out. */
    public Map<String, Object> toParams() {
        // Insertion order is kept, so the JSON keys come out in the order of the put calls below.
        Map<String, Object> p = new LinkedHashMap<>();
        // Holders are reduced to their text here, and a null holder gives null instead of
        // throwing.
        p.put("app_id", authenticator == null ? null : authenticator.getAppId());
        p.put("state", state);
        p.put("nonce", nonce);
        p.put("response_type", responseType == null ? null : responseType.getType());
        p.put("display", display == null ? null : display.getDisplay());
        p.put("prompt", prompt == null ? null : prompt.getValue());
        p.put("redirect_uri", redirectUri);
        p.put("max_age", maxAge);
        p.put("acr_values", acrValues);
        p.put("access_token", accessToken);
        p.put("tid_cookie", cookie);
        p.put("tid_token", tidToken);
        p.put("sub", amrInfo == null ? null : amrInfo.getSub());
        // Removes every null-valued entry in one pass through the live values view. For example,
        // with no authenticator or amrInfo and only state and nonce set, the map holds just state
        // and nonce.
        p.values().removeIf(v -> v == null);
        return p;
    }

    @Override
    public String toString() {
        // The null entries are already gone, so the JSON body has no null members.
        return new Gson().toJson(toParams());
    }
}
