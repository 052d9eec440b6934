/*
 * Sends a Register operation to the ASM that owns a chosen authenticator and resets the results
 * RegisterResponse collects. The constructor empties RegisterResponse's static assertion and
 * response lists, so each registration starts from nothing. getIntent finds the owning ASM by
 * matching the authenticator's AAID against the authenticator lists GetInfoResponse stored.
 * makeASMRequest and makeInArgs fill the ASM request from the authenticator info, the server's
 * registration request and the final challenge. GetInfo must have run for the ASMs first, or there
 * are no lists to search.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationRequest;
import app.tcf.Version2;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.RegisterIn;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.Request;

import fido.asm.AsmInfoStore;
import context.RequestContext;
import util.IntentLogger;
import fido.session.AuthSession;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RegisterRequest extends ASMRequester {

    public static String TAG = IntentLogger.getTag(RegisterRequest.class);
    private final AuthenticatorInfo authenticatorInfo;
    private RegistrationRequest registrationRequest;
    private String finalChallenge;
    private AsmInfoStore asmInfoManager;

    public RegisterRequest(RequestContext uafProtocol, AuthenticatorInfo authenticatorInfo, RegistrationRequest registrationRequest, String finalChallenge, AsmInfoStore asmInfoManager) {
        this.uafProtocol = uafProtocol;
        this.authenticatorInfo = authenticatorInfo;
        this.registrationRequest = registrationRequest;
        this.finalChallenge = finalChallenge;
        this.asmInfoManager = asmInfoManager;
        // A new registration starts, so drop what one that ended before its message left.
        RegisterResponse.assertions.clear();
        RegisterResponse.responses.clear();
    }

    public AuthenticatorInfo getAuthenticatorInfo() {
        return authenticatorInfo;
    }

    public String getFinalChallenge() {
        return finalChallenge;
    }

    @Override
    public Intent getIntent(String substitutedMessage) {
        String aaid = authenticatorInfo.getAaid();

        // Find the ASM whose authenticators include this AAID
        Iterator<Map.Entry<Integer, AuthSession>> entries = asmInfoManager.asmInfoByIndex.entrySet().iterator();
        // Sessions are searched in the map's iteration order and the first ASM listing the AAID
        // wins; if none lists it, null is returned.
        while (entries.hasNext()) {
            Map.Entry<Integer, AuthSession> entry = entries.next();
            AuthSession as = entry.getValue();
            List<AuthenticatorInfo> authenticators = as.getAuthenticators();
            // Each session needs a non-null authenticator list here, i.e. one stored by
            // GetInfoResponse.
            for (AuthenticatorInfo ai : authenticators) {
                if (ai.getAaid().equals(aaid)) {
                    Intent i = as.getIntent();
                    i.putExtra("message", substitutedMessage);
                    return i;
                }
            }
        }

        return null;
    }

    public RegistrationRequest getRegistrationRequest() {
        return registrationRequest;
    }

    @Override
    public ASMRequest makeASMRequest(Version2 version) {
        ASMRequest asmRequest = new ASMRequest();
        asmRequest.setRequestType(Request.Register);
        asmRequest.setAsmVersion(version);
        // The index comes from the same AuthenticatorInfo whose AAID located the intent, so the
        // ASM is asked to use that authenticator.
        asmRequest.setAuthenticatorIndex(authenticatorInfo.getAuthenticatorIndex());
        return asmRequest;
    }

    @Override
    public Object makeInArgs() {
        RegisterIn registerIn = new RegisterIn();
        registerIn.setAppID(registrationRequest.getHeader().getAppID());
        registerIn.setUsername(registrationRequest.getUsername());
        registerIn.setFinalChallenge(finalChallenge);
        List<Short> attestationTypes = authenticatorInfo.getAttestationTypes();
        // Only the first attestation type the authenticator advertises is requested, so the list
        // must contain at least one entry.
        registerIn.setAttestationType(attestationTypes.get(0));
        return registerIn;
    }

    public void setFinalChallenge(String finalChallenge) {
        this.finalChallenge = finalChallenge;
    }

    public void setRegistrationRequest(RegistrationRequest registrationRequest) {
        this.registrationRequest = registrationRequest;
    }

    @Override
    public int startIntent(Intent i) {

        // Random request code in the range 1..32767
        Random r = new Random();
        int requestCode = r.nextInt(32767) + 1;

        uafProtocol.getActivity().startActivityForResult(i, requestCode);
        return requestCode;
    }

}
