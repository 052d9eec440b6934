/*
 * Handles the ASM's GetRegistrations reply and files the returned app registrations in that ASM's
 * session, keyed by the authenticator they belong to. getASMResponse parses the reply text, and
 * isValidResponse checks its type and elements. doHouseKeeping stores the list in the session's
 * registrations map under authenticatorIndex.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AppRegistration;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.GetRegistrationsOut;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.StatusCode;

import fido.asm.AsmInfoStore;
import context.RequestContext;
import exception.ASMException;
import util.IntentLogger;
import fido.session.AuthSession;

import java.util.List;

public class GetRegistrationsResponse extends ASMReceiver {

    public static String TAG = IntentLogger.getTag(GetRegistrationsResponse.class);
    private RequestContext uafProtocol;
    private int asmIndex;
    /**
     * Held as int although GetRegistrationsRequest uses a short; it is the key under which the
     * registrations are stored.
     */
    private int authenticatorIndex;
    private AsmInfoStore asmInfoManager;

    public GetRegistrationsResponse(RequestContext uafProtocol, int asmIndex, int authenticatorIndex, AsmInfoStore asmInfoManager) {
        this.uafProtocol = uafProtocol;
        this.asmIndex = asmIndex;
        this.authenticatorIndex = authenticatorIndex;
        this.asmInfoManager = asmInfoManager;
    }

    @Override
    public void doHouseKeeping(Object responseData) {

        GetRegistrationsOut regOut = (GetRegistrationsOut) responseData;
        // A reply with no registration list stores nothing, so any list already held for this
        // authenticator stays.
        if (null == regOut || null == regOut.getAppRegs())
            return;

        AuthSession asmInfo = asmInfoManager.asmInfoByIndex.get(asmIndex);
        // Requires a session for asmIndex, which GetInfoRequest.getIntent creates.
        asmInfo.getRegistrations().put(authenticatorIndex, regOut.getAppRegs());
    }

    @Override
    public ASMResponse getASMResponse() {
        String respString = uafProtocol.getResponseString();
        // The TypeToken preserves the GetRegistrationsOut parameter so the data has that type for
        // the instanceof check.
        ASMResponse<GetRegistrationsOut> asmResponse = new GsonBuilder().disableHtmlEscaping().create().fromJson(respString, new TypeToken<ASMResponse<GetRegistrationsOut>>() {
        }.getType());
        return asmResponse;
    }

    @Override
    public Object getResponseData(ASMResponse asmResponse) {
        return asmResponse.getResponseData();
    }

    @Override
    public void isValidResponse(ASMResponse asmResponse) {
        if (null == asmResponse.getResponseData() || !(asmResponse.getResponseData() instanceof GetRegistrationsOut)) {
            throw new ASMException(StatusCode.UAF_ASM_STATUS_ERROR.shortValue(), true);
        }
        // Every element must be non-null: a list such as [reg, null] is rejected here, while a
        // null list passes and is later skipped by doHouseKeeping.
        List<AppRegistration> appRegs = ((GetRegistrationsOut) asmResponse.getResponseData()).getAppRegs();
        if (appRegs != null) {
            for (AppRegistration reg : appRegs) {
                if (reg == null) {
                    throw new ASMException(StatusCode.UAF_ASM_STATUS_ERROR.shortValue(), true);
                }
            }
        }
    }

    @Override
    public String responseMessage() {
        return null;
    }

}
