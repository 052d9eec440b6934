/*
 * Wraps an API code and message; a result counts as successful only when the code is exactly
 * "000".
 */
package com.tms.sdk.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class ApiResult {

    private String code;
    private String msg;

    public ApiResult(String code, String msg, JSONObject result) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * A null or empty code is false, and so is any other code that is not "000", such as "901".
     */
    public boolean isSuccess() {

        boolean isSuccess = false;

        if (TextUtils.isEmpty(code)) {
            isSuccess = false;
        } else if ("000".equals(code)) {
            isSuccess = true;
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    @Override
    public String toString() {
        return "[code] : " + code + ", [msg] : " + msg;
    }
}
