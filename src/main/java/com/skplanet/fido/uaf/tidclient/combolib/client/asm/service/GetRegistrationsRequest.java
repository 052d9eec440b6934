/*
 * Asks one authenticator of an ASM for its app registrations by reusing the intent that
 * GetInfoRequest saved for that ASM. getIntent looks the session up by asmIndex and sets only the
 * message extra, leaving the component and the extras set during GetInfo in place. makeASMRequest
 * names the authenticator through authenticatorIndex.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.Intent;

import app.tcf.Version2;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.Request;

import fido.asm.AsmInfoStore;
import context.RequestContext;
import util.IntentLogger;
import fido.session.AuthSession;

import java.util.Random;

public class GetRegistrationsRequest extends ASMRequester {

    public static String TAG = IntentLogger.getTag(GetRegistrationsRequest.class);
    private int asmIndex;
    private short authenticatorIndex;
    private AsmInfoStore asmInfoManager;

    public GetRegistrationsRequest(RequestContext uafProtocol, int asmIndex, short authenticatorIndex, AsmInfoStore asmInfoManager) {
        this.uafProtocol = uafProtocol;
        this.asmIndex = asmIndex;
        this.authenticatorIndex = authenticatorIndex;
        this.asmInfoManager = asmInfoManager;
    }

    public int getAsmIndex() {
        return asmIndex;
    }

    public short getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    @Override
    public Intent getIntent(String substitutedMessage) {

        // Requires that GetInfoRequest.getIntent already stored a session for asmIndex.
        AuthSession asmInfo = asmInfoManager.asmInfoByIndex.get(asmIndex);
        Intent i = asmInfo.getIntent();

        i.putExtra("message", substitutedMessage);

        return i;
    }

    @Override
    public ASMRequest makeASMRequest(Version2 version) {
        ASMRequest asmRequest = new ASMRequest();
        asmRequest.setRequestType(Request.GetRegistrations);
        asmRequest.setAsmVersion(version);
        // Takes the index given to the constructor or setAuthenticatorIndex at this moment, so a
        // setter call afterwards does not change a request already built.
        asmRequest.setAuthenticatorIndex(this.authenticatorIndex);
        return asmRequest;
    }

    @Override
    public Object makeInArgs() {
        return null;
    }

    public void setAsmIndex(int asmIndex) {
        this.asmIndex = asmIndex;
    }

    public void setAuthenticatorIndex(short authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    @Override
    public int startIntent(Intent i) {

        // Random request code in the range 1..32767
        Random r = new Random(System.currentTimeMillis());
        // The +1 shifts nextInt's 0..32766 range so the code is never zero.
        int requestCode = r.nextInt(32767) + 1;

        uafProtocol.getActivity().startActivityForResult(i, requestCode);
        return requestCode;
    }

}
