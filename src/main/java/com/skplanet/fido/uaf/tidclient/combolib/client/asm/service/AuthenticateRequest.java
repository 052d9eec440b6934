/*
 * Builds and sends an Authenticate request to the ASM that hosts the chosen authenticator. The
 * request carries the authenticator index. Its arguments take the app ID from the request header,
 * the authenticator's key IDs, the final challenge and any transaction. The ASM is found by AAID
 * among the sessions in the info store, and the request starts through the context activity for a
 * result.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationRequest;
import app.tcf.Version2;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticateIn;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.Request;

import util.IntentLogger;

import java.util.Map;
import java.util.Random;

import fido.asm.AsmInfoStore;
import fido.session.AuthSession;

import context.RequestContext;

public class AuthenticateRequest extends ASMRequester {

    public static String TAG = IntentLogger.getTag(AuthenticateRequest.class);

    private final AuthenticatorInfo authenticatorInfo;
    private AuthenticationRequest authenticationRequest;
    private String finalChallenge;
    private AsmInfoStore asmInfoManager;

    public AuthenticateRequest(RequestContext uafProtocol,
                               AuthenticatorInfo authenticatorInfo,
                               AuthenticationRequest authenticationRequest,
                               String finalChallenge,
                               AsmInfoStore asmInfoManager) {
        // uafProtocol must supply an activity, since startIntent launches through it.
        this.uafProtocol = uafProtocol;
        this.authenticatorInfo = authenticatorInfo;
        this.authenticationRequest = authenticationRequest;
        this.finalChallenge = finalChallenge;
        this.asmInfoManager = asmInfoManager;
        // A new authentication starts, so drop what one that ended before its message left.
        AuthenticateResponse.assertions.clear();
        AuthenticateResponse.responseDataList.clear();
    }

    public AuthenticationRequest getAuthenticationRequest() {
        return authenticationRequest;
    }

    public AuthenticatorInfo getAuthenticatorInfo() {
        return authenticatorInfo;
    }

    public String getFinalChallenge() {
        return finalChallenge;
    }

    @Override
    public Intent getIntent(String message) {
        // Walks the sessions in the map's iteration order and uses the first one that lists an
        // authenticator with the same AAID; the JSON goes into that session's intent under the
        // message extra.
        String aaid = authenticatorInfo.getAaid();
        Intent intent;
        boolean isFound = false;
        for (Map.Entry<Integer, AuthSession> asmEntrySet : asmInfoManager.asmInfoByIndex.entrySet()) {
            // Reset for each session, though the loop returns as soon as a match sets isFound.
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
        // No match returns null, which execute turns into an ASMException.
        return null;
    }

    @Override
    public ASMRequest makeASMRequest(Version2 asmVersion) {
        // No aaid is set here; the ASM is addressed by authenticator index alone.
        ASMRequest asmRequest = new ASMRequest();
        asmRequest.setRequestType(Request.Authenticate);
        asmRequest.setAsmVersion(asmVersion);
        asmRequest.setAuthenticatorIndex(authenticatorInfo.getAuthenticatorIndex());
        return asmRequest;
    }

    @Override
    public Object makeInArgs() {
        AuthenticateIn authenticateIn = new AuthenticateIn();
        // Needs authenticationRequest to have a header; the transaction is passed on as the
        // request holds it, even when absent.
        authenticateIn.setAppID(authenticationRequest.getHeader().getAppID());
        authenticateIn.setKeyIDs(authenticatorInfo.getKeyIDs());
        authenticateIn.setFinalChallenge(finalChallenge);
        authenticateIn.setTransaction(authenticationRequest.getTransaction());
        return authenticateIn;
    }

    public void setAuthenticationRequest(AuthenticationRequest authenticationRequest) {
        this.authenticationRequest = authenticationRequest;
    }

    public void setFinalChallenge(String finalChallenge) {
        this.finalChallenge = finalChallenge;
    }

    @Override
    public int startIntent(Intent intent) {
        // nextInt(Short.MAX_VALUE) yields 0 to 32766, so the code lies in 1 to 32767, inside the
        // 16-bit range request codes allow; the caller must keep the returned code to match the
        // result.
        int authenticatorRequestCode = new Random(System.currentTimeMillis()).nextInt(Short.MAX_VALUE) + 1;
        uafProtocol.getActivity().startActivityForResult(intent, authenticatorRequestCode);
        return authenticatorRequestCode;
    }

}
