package com.tms.sdk.core;

/** An API failure with the SDK's code (e.g. 901 to 907) and message. */
public class ApiException extends Exception {
    private final String code;
    private final String msg;

    public ApiException(String code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
