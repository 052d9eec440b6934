/*
 * Base class that turns a raw ASM reply into a UAF result through a fixed sequence. It fetches the
 * parsed response, checks its status code, validates it, extracts the payload, passes a non-null
 * payload to doHouseKeeping, then builds the message. Subclasses supply each step, and any step
 * may stop the chain by throwing ASMException.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.OperationHeader;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.StatusCode;

import util.IntentLogger;

import exception.ASMException;

public abstract class ASMReceiver {

    public static String TAG = IntentLogger.getTag(ASMReceiver.class);

    /**
     * The last message built by execute; execute(false) leaves it unchanged.
     */
    private String message = null;
    protected OperationHeader header = null;
    protected String fcParams = null;

    public final String execute() {
        ASMResponse asmResponse = getASMResponse();

        checkStatusCode(asmResponse);
        isValidResponse(asmResponse);

        Object responseData = getResponseData(asmResponse);

        if (responseData != null) {
            doHouseKeeping(responseData);
        }

        message = responseMessage();

        return message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Runs the same chain as execute(), but with false it stops after housekeeping, which lets a
     * subclass gather payloads and build one message later.
     */
    public final String execute(boolean returnUafMessage) {
        ASMResponse asmResponse = getASMResponse();

        checkStatusCode(asmResponse);
        isValidResponse(asmResponse);

        Object responseData = getResponseData(asmResponse);

        if (responseData != null) {
            doHouseKeeping(responseData);
        }

        if (returnUafMessage) {
            message = responseMessage();

            return message;
        } else {
            return null;
        }
    }

    public abstract ASMResponse getASMResponse();

    public abstract Object getResponseData(ASMResponse asmResponse);

    public void doHouseKeeping(Object responseData) {
    }

    public abstract void isValidResponse(ASMResponse asmResponse);

    public abstract String responseMessage();

    public void checkStatusCode(ASMResponse asmResponse) {
        short statusCode = asmResponse.getStatusCode();
        // Any status other than OK throws, carrying the received code.
        if (statusCode != StatusCode.UAF_ASM_STATUS_OK.shortValue()) {
            throw new ASMException(statusCode, true);
        }
    }

}
