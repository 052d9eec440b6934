/*
 * Holds an ASM reply parsed from JSON: a status code, optional extensions and a payload whose type
 * the reader picks through a Gson TypeToken.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation;

import com.google.gson.annotations.SerializedName;

import app.tcf.Extension2;

public class ASMResponse<T> {

    @SerializedName("exts")
    private Extension2[] exts;

    @SerializedName("responseData")
    private T responseData;

    @SerializedName("statusCode")
    private int statusCode;

    public void setExts(Extension2[] exts) {
        this.exts = exts;
    }

    public void setResponseData(T responseData) {
        this.responseData = responseData;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Narrows the stored int to short, so values outside the short range wrap; for example, 65537
     * reads as 1.
     */
    public short getStatusCode() {
        return (short) statusCode;
    }

    public T getResponseData() {
        return responseData;
    }
}
