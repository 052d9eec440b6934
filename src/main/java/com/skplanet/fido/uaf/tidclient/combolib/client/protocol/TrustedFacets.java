package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import app.tcf.Version2;

import java.util.List;

/** One entry of a trusted-facet list: {version, ids}. */
public class TrustedFacets {
    private Version2 version;
    private List<String> ids;

    public Version2 getVersion() { return version; }

    public List<String> getIds() { return ids; }
}
