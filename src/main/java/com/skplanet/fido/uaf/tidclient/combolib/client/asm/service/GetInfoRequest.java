/*
 * Builds the intent that asks an ASM app for its GetInfo data and records it in a shared store so
 * later requests to the same ASM can reuse it. getIntent creates the intent for the given
 * component, wraps it in an AuthSession and puts it into asmInfoByIndex under asmIndex.
 * GetRegistrationsRequest and RegisterRequest later read it back from there, so getIntent must run
 * for an index before they do. The user name and FIDO type setters only matter if called before
 * getIntent, since their values are read into the extras there.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.ComponentName;
import android.content.Intent;

import app.tcf.Version2;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.Request;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import fido.asm.AsmInfoStore;
import context.RequestContext;
import util.IntentLogger;
import fido.session.AuthSession;

import java.util.Random;

public class GetInfoRequest extends ASMRequester {

    public static String TAG = IntentLogger.getTag(GetInfoRequest.class);
    private ComponentName componentName;
    private int asmIndex;
    private String fidoTypes;
    private String nextFIDOTypes;
    private String userName;
    private AsmInfoStore asmInfoManager;

    public GetInfoRequest(RequestContext uafProtocol, ComponentName cName, int asmIndex, AsmInfoStore asmInfoManager) {
        this.uafProtocol = uafProtocol;
        componentName = cName;
        this.asmIndex = asmIndex;
        this.asmInfoManager = asmInfoManager;
    }

    public int getAsmIndex() {
        return asmIndex;
    }

    @Override
    public Intent getIntent(String substitutedMessage) {

        // The action and MIME type select an ASM handler; setComponent below pins the intent to
        // one app instead of letting the system choose.
        Intent i = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setType("application/fido.uaf_asm+json");
        i.putExtra("message", substitutedMessage);
        i.putExtra("userName", userName);
        i.putExtra("fidoType", fidoTypes);
        i.putExtra("nextFidoType", nextFIDOTypes);
        i.setComponent(componentName);

        AuthSession asmInfo = new AuthSession();
        asmInfo.setIntent(i);

        RpLog.logChunked(TAG, "!!! asmIndex :: " + asmIndex + " // asmInfo :: " + asmInfo);
        // Keyed by asmIndex, so a later GetInfo for the same index replaces the earlier session,
        // including any authenticators GetInfoResponse stored in it.
        asmInfoManager.asmInfoByIndex.put(asmIndex, asmInfo);

        if (asmInfoManager.asmInfoByIndex.size() < 1)
            RpLog.logChunked(TAG, "ASMInfoManager.asmInfos.size is zero");

        return i;
    }

    @Override
    public ASMRequest makeASMRequest(Version2 version) {
        ASMRequest asmRequest = new ASMRequest();
        asmRequest.setRequestType(Request.GetInfo);
        asmRequest.setAsmVersion(version);
        return asmRequest;
    }

    @Override
    public Object makeInArgs() {
        return null;
    }

    public void setAsmIndex(int asmIndex) {
        this.asmIndex = asmIndex;
    }

    public void setUserFidoType(String fidoTypes, String nextFIDOTypes) {
        this.fidoTypes = fidoTypes;
        this.nextFIDOTypes = nextFIDOTypes;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public int startIntent(Intent i) {

        // Random request code in the range 1..32767
        Random r = new Random(System.currentTimeMillis());
        // The +1 shifts nextInt's 0..32766 so zero is never used and the top stays below 32768.
        int requestCode = r.nextInt(32767) + 1;

        // startActivityForResult hands this code back with the ASM's result, which is why it is
        // returned.
        uafProtocol.getActivity().startActivityForResult(i, requestCode);
        return requestCode;
    }

}
