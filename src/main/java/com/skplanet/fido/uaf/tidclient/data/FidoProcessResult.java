/*
 * Carries the outcome of a FIDO step: a status code, an optional result string, cookies, an error
 * description, a request code and a server registration response. All fields are public and filled
 * by whichever constructor fits the source.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.ServerUAFRegResponse;
import com.skplanet.fido.uaf.tidclient.util.TraceUtils;

public class FidoProcessResult {
    public int code;
    public String result;
    public String cookies;
    public String errorDescription;
    public int requestCode;
    public ServerUAFRegResponse serverResponse;

    public FidoProcessResult(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return TraceUtils.dumpFields(this);
    }

    public FidoProcessResult(int code, String result) {
        this.code = code;
        this.result = result;
    }

    public FidoProcessResult(int code, String result, int requestCode) {
        this(code, result);
        this.requestCode = requestCode;
    }

    public FidoProcessResult(int code, String result, int requestCode, int extra) {
        this(code, result, requestCode);
    }

    /**
     * Copies the status code and its message into errorDescription. The result and requestCode
     * fields keep their defaults, null and 0.
     */
    public FidoProcessResult(AuthenticatorStatus authStatus) {
        this.code = authStatus.getCode();
        this.errorDescription = authStatus.getMessage();
    }

}
