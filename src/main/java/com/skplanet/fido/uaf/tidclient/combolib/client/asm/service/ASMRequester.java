/*
 * Base class that sends one request to an ASM. execute builds the request with version 1.0,
 * attaches the subclass's arguments, serializes it to JSON, asks the subclass for an intent
 * carrying it and starts that intent. The returned int is whatever startIntent gives back; the
 * subclasses shown return a request code to match in onActivityResult.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import context.RequestContext;

import android.content.Intent;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import app.tcf.Version2;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMRequest;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import exception.ASMException;

public abstract class ASMRequester {

    private static final String TAG = ASMRequester.class.getSimpleName();

    protected RequestContext uafProtocol;


    public final int execute() {
        ASMRequest asmRequest = makeASMRequest(new Version2((short) 1, (short) 0));
        Object userArgs = makeInArgs();
        // A null argument object leaves args unset.
        if (userArgs != null) {
            asmRequest.setArgs(userArgs);
        }
        String message = new Gson().toJson(asmRequest, ASMRequest.class);
        RpLog.logChunked(TAG, "message : " + message);
        Intent intent = getIntent(message);
        if (intent != null) {
            return startIntent(intent);
        } else {
            // A null intent is reported as an ASMException with ERR_UNKNOWN.
            throw new ASMException(AuthenticatorStatus.ERR_UNKNOWN.getCode());
        }
    }

    public abstract Intent getIntent(String message);

    public abstract ASMRequest makeASMRequest(Version2 version);

    public abstract Object makeInArgs();

    public abstract int startIntent(Intent intent);

    public RequestContext getUafProtocol() {
        return uafProtocol;
    }

    public void setUafProtocol(RequestContext uafProtocol) {
        this.uafProtocol = uafProtocol;
    }
}
