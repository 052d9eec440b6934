/*
 * Builds and sends a Deregister request for one key to the ASM that hosts a given authenticator.
 * The request carries the authenticator index. Its arguments hold the app ID from the
 * deregistration header and the key ID passed in. The ASM is found by AAID in the info store's
 * sessions, and the request starts through the context activity for a result.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.DeregistrationRequest;
import app.tcf.Version2;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.DeregisterIn;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.Request;

import util.IntentLogger;

import java.util.Map;
import java.util.Random;

import fido.asm.AsmInfoStore;
import fido.session.AuthSession;

import context.RequestContext;

public class DeregisterRequest extends ASMRequester {

    public static String TAG = IntentLogger.getTag(DeregisterRequest.class);

    private final AuthenticatorInfo authenticatorInfo;
    private DeregistrationRequest deregistrationRequest;
    private String keyID;
    private AsmInfoStore asmInfoManager;

    public DeregisterRequest(RequestContext uafProtocol,
                             AuthenticatorInfo authenticatorInfo,
                             DeregistrationRequest deregistrationRequest,
                             String keyID,
                             AsmInfoStore asmInfoManager) {
        // uafProtocol must supply the activity that startIntent launches from.
        this.uafProtocol = uafProtocol;
        this.authenticatorInfo = authenticatorInfo;
        this.deregistrationRequest = deregistrationRequest;
        this.keyID = keyID;
        this.asmInfoManager = asmInfoManager;
    }

    public AuthenticatorInfo getAuthenticatorInfo() {
        return authenticatorInfo;
    }

    public DeregistrationRequest getDeregistrationRequest() {
        return deregistrationRequest;
    }

    @Override
    public Intent getIntent(String message) {
        // Uses the first session, in the map's iteration order, that lists an authenticator with
        // this AAID, and puts the JSON in its intent as the message extra.
        String aaid = authenticatorInfo.getAaid();
        Intent intent;
        boolean isFound = false;
        for (Map.Entry<Integer, AuthSession> asmEntrySet : asmInfoManager.asmInfoByIndex.entrySet()) {
            intent = null;
            AuthSession asmInfo = asmEntrySet.getValue();
            for (AuthenticatorInfo authnrInfo : asmInfo.getAuthenticators()) {
                if (authnrInfo.getAaid().equals(aaid)) {
                    isFound = true;
                    intent = asmInfo.getIntent();
                    break;
                }
            }
            if (isFound) {
                intent.putExtra("message", message);
                return intent;
            }
        }
        // With no match this returns null, and execute throws an ASMException.
        return null;
    }

    @Override
    public ASMRequest makeASMRequest(Version2 asmVersion) {
        // The ASM is addressed by authenticator index, and aaid stays unset.
        ASMRequest asmRequest = new ASMRequest();
        asmRequest.setRequestType(Request.Deregister);
        asmRequest.setAsmVersion(asmVersion);
        asmRequest.setAuthenticatorIndex(authenticatorInfo.getAuthenticatorIndex());
        return asmRequest;
    }

    @Override
    public Object makeInArgs() {
        String appID = deregistrationRequest.getHeader().getAppID();
        DeregisterIn deregisterIn = new DeregisterIn();
        deregisterIn.setAppID(appID);
        // Carries a single keyID, so each request covers one key.
        deregisterIn.setKeyID(keyID);

        return deregisterIn;
    }

    public void setDeregistrationRequest(DeregistrationRequest deregistrationRequest) {
        this.deregistrationRequest = deregistrationRequest;
    }

    @Override
    public int startIntent(Intent intent) {
        // The code falls in 1 to 32767, because nextInt gives 0 to 32766 and one is added; the
        // caller keeps it to match the activity result.
        int deregisterRequestCode = new Random(System.currentTimeMillis()).nextInt(Short.MAX_VALUE) + 1;
        uafProtocol.getActivity().startActivityForResult(intent, deregisterRequestCode);
        return deregisterRequestCode;
    }
}
