/*
 * Specializes the shared error parsing for OpenID Connect style errors, adding a response message
 * and an error result. It can also be built from an authenticator status, and it serializes itself
 * with Gson.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;

public class OIDCError extends ErrorResponse {

    private String responseMessage;
    private String errorResult;

    public OIDCError(int errorCode, String jsonResult) {
        super(errorCode, jsonResult);
    }

    public OIDCError(AuthenticatorStatus authStatus) {
        // The status message is passed as the body, so plain text becomes errorDescription with
        // error "Error[code]". A JSON message is parsed into its fields.
        super(authStatus.getCode(), authStatus.getMessage());
    }

    public String getErrorMessage() {
        return getErrorDescription();
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public OIDCError setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
        // Returns this so it can be chained right after the constructor.
        return this;
    }

    public String getErrorResult() {
        return errorResult;
    }

    public void setErrorResult(String responseMessage) {
        this.errorResult = responseMessage;
    }

    public String toJson() {
        Gson gson = new Gson();
        // Gson serializes this object's fields together with the private fields of ErrorResponse,
        // so the JSON holds code, error, errorDescription, state and detailCode as well.
        return gson.toJson(this);
    }

    @Override
    public String toString() {
        return new StringBuilder(super.toString()).append("\n")
                .append("error Result : " + errorResult).append("\n")
                .append("error Message :  " + getErrorMessage()).append("\n")
                .toString();
    }
}
