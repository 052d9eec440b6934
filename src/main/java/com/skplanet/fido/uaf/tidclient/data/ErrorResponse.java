/*
 * Builds an error record from an HTTP-style error code and a response body, logging both first. A
 * JSON body fills error, error_description, state and detail_code. Any other non-empty body is
 * kept raw. Subclasses add their own fields and formatting on top of these values.
 */
package com.skplanet.fido.uaf.tidclient.data;

import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.util.JsonUtils;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ErrorResponse {

    private int code;
    private String error = "";
    private String errorDescription = "";
    private String state = "";
    private String detailCode = "";

    public ErrorResponse(int errorCode, String jsonResult) {
        RpLog.logError("ERROR : " + errorCode + " / response : " + jsonResult);
        this.code = errorCode;

        // A null or empty body leaves every text field as "", so only the code is set.
        if (!TextUtils.isEmpty(jsonResult)) {
            if (JsonUtils.isValidJson(jsonResult)) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);
                    setError(JsonUtils.getString(jsonObject, "error"));
                    setErrorDescription(JsonUtils.getString(jsonObject, "error_description"));
                    setState(JsonUtils.getString(jsonObject, "state"));
                    setDetailCode(JsonUtils.getString(jsonObject, "detail_code"));
                } catch (JSONException e) {
                    // The parse failed partway, so fields set before the exception keep their
                    // parsed values. Only error and description are overwritten.
                    error = "Error[" + errorCode + "]";
                    errorDescription = jsonResult;
                    RpLog.logError("JSONException : " + e.getMessage() + " // message " + jsonResult);
                }
            } else {
                // For example, code 502 with body "Bad Gateway" gives error "Error[502]" and
                // description "Bad Gateway".
                error = "Error[" + errorCode + "]";
                errorDescription = jsonResult;
                RpLog.logError("Json Syntax Error : " + jsonResult);
            }
        }
    }

    public int getCode() {
        return code;
    }

    public String getDetailCode() {
        return detailCode;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getState() {
        return state;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDetailCode(String detailCode) {
        this.detailCode = detailCode;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The output looks like "Code : 401[detail]", followed by error, description and state
        // lines.
        builder.append("Code : " + getCode() + "[" + getDetailCode() + "]").append("\n");
        builder.append("Error : " + getError()).append("\n");
        builder.append("Descrition : " + getErrorDescription()).append("\n");
        builder.append("state : " + getState());
        return builder.toString();
    }

}
