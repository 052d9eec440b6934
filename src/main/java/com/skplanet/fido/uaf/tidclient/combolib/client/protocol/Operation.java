package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

/** UAF operation header "op". */
public enum Operation {
    Reg, Auth, Dereg
}
