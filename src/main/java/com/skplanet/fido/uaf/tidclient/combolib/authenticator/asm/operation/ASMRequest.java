/*
 * Holds one request sent to an ASM as JSON. Gson writes each field under the name in its
 * SerializedName, and args is typed by the caller, such as authenticate or deregister input.
 * Requesters fill it through the setters before serializing it.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation;

import com.google.gson.annotations.SerializedName;

import app.tcf.Extension2;
import app.tcf.Version2;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.Request;

public class ASMRequest<T> {

    @SerializedName("aaid")
    private String aaid;

    @SerializedName("args")
    private T args;

    @SerializedName("asmVersion")
    private Version2 asmVersion;

    @SerializedName("authenticatorIndex")
    private Integer authenticatorIndex;

    @SerializedName("exts")
    private Extension2[] exts;

    @SerializedName("requestType")
    private Request requestType;


    public String getAaid() {
        return aaid;
    }

    public T getArgs() {
        return args;
    }

    public Version2 getAsmVersion() {
        return asmVersion;
    }

    public Integer getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    public Extension2[] getExts() {
        return exts;
    }

    public Request getRequestType() {
        return requestType;
    }

    /**
     * Only requestType is checked, so aaid, args, version and index may still be null.
     */
    public boolean isValid() {
        if (requestType == null) {
            return false;
        }
        return true;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }


    public void setRequestType(Request requestType) {
        this.requestType = requestType;
    }

    public void setAsmVersion(Version2 asmVersion) {
        this.asmVersion = asmVersion;
    }

    /**
     * Takes a short and stores it widened to Integer, so the JSON value is a plain number; for
     * example, 3 stays 3.
     */
    public void setAuthenticatorIndex(short authenticatorIndex) {
        this.authenticatorIndex = (int) authenticatorIndex;
    }

    public void setArgs(T args) {
        this.args = args;
    }
}
