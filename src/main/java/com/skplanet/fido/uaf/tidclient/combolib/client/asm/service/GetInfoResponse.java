/*
 * Reads the ASM's GetInfo reply and saves the authenticators it lists into the session that
 * GetInfoRequest stored for the same asmIndex. getASMResponse parses the reply text held by the
 * request context, and isValidResponse rejects a reply without GetInfoOut data. doHouseKeeping
 * then copies the authenticator list into the AuthSession, where RegisterRequest later searches it
 * by AAID.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.GetInfoOut;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.StatusCode;

import fido.asm.AsmInfoStore;
import context.RequestContext;
import exception.ASMException;
import util.IntentLogger;
import fido.session.AuthSession;

import java.util.List;

public class GetInfoResponse extends ASMReceiver {

    public static String TAG = IntentLogger.getTag(GetInfoResponse.class);
    private RequestContext uafProtocol;
    private int asmIndex;
    private AsmInfoStore asmInfoManager;

    public GetInfoResponse(RequestContext uafProtocol, int asmIndex, AsmInfoStore asmInfoManager) {
        this.uafProtocol = uafProtocol;
        this.asmIndex = asmIndex;
        this.asmInfoManager = asmInfoManager;
    }

    @Override
    public void doHouseKeeping(Object responseData) {

        GetInfoOut getInfoOut = (GetInfoOut) responseData;
        List<AuthenticatorInfo> remoteInfos = getInfoOut.getAuthenticators();

        // An absent or empty list leaves the session's previous authenticators untouched rather
        // than clearing them.
        if (null == remoteInfos || remoteInfos.size() <= 0)
            return;

        AuthSession asmInfo = asmInfoManager.asmInfoByIndex.get(asmIndex);
        // If no session exists for this index, the list is dropped.
        if (null != asmInfo)
            asmInfo.setAuthenticators(remoteInfos);
    }

    @Override
    public ASMResponse getASMResponse() {
        String respString = uafProtocol.getResponseString();
        // The anonymous TypeToken keeps the generic GetInfoOut type that erasure would lose, so
        // the response data comes back as GetInfoOut instead of a generic map.
        ASMResponse<GetInfoOut> asmResponse = new GsonBuilder().disableHtmlEscaping().create().fromJson(respString, new TypeToken<ASMResponse<GetInfoOut>>() {
        }.getType());
        return asmResponse;
    }

    @Override
    public Object getResponseData(ASMResponse asmResponse) {
        return asmResponse.getResponseData();
    }

    @Override
    public void isValidResponse(ASMResponse asmResponse) {
        if (null == asmResponse.getResponseData() || !(asmResponse.getResponseData() instanceof GetInfoOut)) {
            throw new ASMException(StatusCode.UAF_ASM_STATUS_ERROR.shortValue(), true);
        }
    }

    @Override
    public String responseMessage() {
        return null;
    }

}
