package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

/** UAF ChannelBinding (TLS data of the caller's connection to the server). */
public class ChannelBinding {
    private String serverEndPoint;
    private String tlsServerCertificate;
    private String tlsUnique;
    private String cid_pubkey;
}
