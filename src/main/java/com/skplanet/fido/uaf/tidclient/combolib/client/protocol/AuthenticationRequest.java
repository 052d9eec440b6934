/*
 * Holds an authentication request received from the server. The class has getters but no setters
 * or constructor, so only a reflection-based reader such as a JSON deserializer can fill its
 * fields.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import app.tcf.DisplayContent;

import java.util.List;

/** UAF AuthenticationRequest; transactions are {contentType, content, tcDisplayPNGCharacteristics}. */
public class AuthenticationRequest {
    private OperationHeader header;
    private String challenge;
    /**
     * This stays null when the input has no transaction entry, so code that calls getTransaction
     * must check for null.
     */
    private List<DisplayContent> transaction;
    private Policy policy;

    public OperationHeader getHeader() { return header; }

    public String getChallenge() { return challenge; }

    public List<DisplayContent> getTransaction() { return transaction; }

    public Policy getPolicy() { return policy; }
}
