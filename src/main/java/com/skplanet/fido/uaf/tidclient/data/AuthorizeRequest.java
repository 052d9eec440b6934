/*
 * Parses the page's authorize message with Gson. The prepare and authenticator fields carry
 * @JsonAdapter, so Gson turns each of those JSON objects into a generic Map and passes it to the
 * AuthenticatorResult or AuthenticatorInfo constructor. The parameters and the two session strings
 * map field by field.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * The page's "authorize" message: the prepare result, the chosen authenticator, the OIDC
 * parameters and the session. The map-backed prepare / authenticator are read into their maps.
 */
public class AuthorizeRequest {
    @JsonAdapter(PrepareAdapter.class)
    public AuthenticatorResult prepare;
    @JsonAdapter(AuthenticatorAdapter.class)
    public AuthenticatorResult.AuthenticatorInfo authenticator;
    public Parameters parameters;
    public String sessionType;
    public String sessionValue;

    public static class Parameters {
        public String state;
        public String nonce;
        public String responseType;
        public String display;
        public String prompt;
        public String redirectUri;
        public String maxAge;
        public String acrValues;
    }

    /**
     * Returns null for a missing or JSON-null element; otherwise a new Gson parses the element
     * into a raw Map. In that map, JSON numbers become Double, so a value of 1 arrives as 1.0.
     */
    private static Map toMap(JsonElement json) {
        return json == null || json.isJsonNull() ? null : new Gson().fromJson(json, Map.class);
    }

    /**
     * This adapter is used only through the annotation on prepare. It converts the given element
     * whole and ignores type and ctx.
     */
    static class PrepareAdapter implements JsonDeserializer<AuthenticatorResult> {
        @Override
        public AuthenticatorResult deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) {
            return new AuthenticatorResult(toMap(json));
        }
    }

    /**
     * This adapter is used only through the annotation on authenticator. Like PrepareAdapter, it
     * wraps the Map from toMap and does not use ctx.
     */
    static class AuthenticatorAdapter implements JsonDeserializer<AuthenticatorResult.AuthenticatorInfo> {
        @Override
        public AuthenticatorResult.AuthenticatorInfo deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) {
            return new AuthenticatorResult.AuthenticatorInfo(toMap(json));
        }
    }
}
