package com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol;

/** The server's answer to a UAF response: status code, description and next location. */
public class ServerUAFRegResponse {
    public int statusCode;
    public String description;
    public String location;
}
