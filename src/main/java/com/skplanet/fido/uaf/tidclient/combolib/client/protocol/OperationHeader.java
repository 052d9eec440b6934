/*
 * Carries the header used by request and response messages, mostly through getters. setAppID is
 * the only setter, so the appID is the only field that can change after the header has been read.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import app.tcf.Extension2;
import app.tcf.Version2;

import java.util.List;

/** UAF message header {upv, op, appID, serverData, exts}. */
public class OperationHeader {
    private Version2 upv;
    private Operation op;
    private String appID;
    private String serverData;
    private List<Extension2> exts;

    public Version2 getUpv() { return upv; }

    public Operation getOp() { return op; }

    public String getAppID() { return appID; }

    public void setAppID(String appID) { this.appID = appID; }

    public String getServerData() { return serverData; }

    public List<Extension2> getExts() { return exts; }
}
