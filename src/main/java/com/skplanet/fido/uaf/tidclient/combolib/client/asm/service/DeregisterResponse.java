/*
 * Handles an ASM reply to Deregister, where only the status code matters. The reply is parsed with
 * an untyped payload, no data is extracted or validated, and no message is built. execute
 * therefore returns null on success and throws ASMException on any non-OK status.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import context.RequestContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMResponse;

public class DeregisterResponse extends ASMReceiver {

    private RequestContext uafProtocol;

    public DeregisterResponse(RequestContext uafProtocol) {
        this.uafProtocol = uafProtocol;
    }

    @Override
    public ASMResponse getASMResponse() {
        String raw = uafProtocol.getResponse();
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.disableHtmlEscaping().create();
        return gson.fromJson(raw, new TypeToken<ASMResponse<?>>() {
        }.getType());
    }

    @Override
    public Object getResponseData(ASMResponse asmResponse) {
        // Returning null skips doHouseKeeping in the base chain.
        return null;
    }

    @Override
    public void isValidResponse(ASMResponse asmResponse) {
        return;
    }

    @Override
    public String responseMessage() {
        // Nothing to do
        return null;
    }
}
