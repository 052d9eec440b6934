/*
 * Wraps a protocol message string. additionalData has neither a getter nor a setter, so only
 * reflection can set or read it.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport;

/** UAFMessage {uafProtocolMessage, additionalData}. */
public class UAFMessage {
    private String uafProtocolMessage;
    private Object additionalData;

    public String getUafProtocolMessage() { return uafProtocolMessage; }

    public void setUafProtocolMessage(String uafProtocolMessage) { this.uafProtocolMessage = uafProtocolMessage; }
}
