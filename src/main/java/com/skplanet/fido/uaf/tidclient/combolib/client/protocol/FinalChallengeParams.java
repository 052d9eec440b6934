/*
 * Gathers the values the client binds into the final challenge: appID, the server challenge,
 * facetID and channel binding, each set on its own. There are no getters, so a serializer reads
 * the fields directly.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

/** UAF FinalChallengeParams, sent base64url(JSON) as fcParams. */
public class FinalChallengeParams {
    private String appID;
    private String challenge;
    private String facetID;
    private ChannelBinding channelBinding;

    public void setAppID(String appID) { this.appID = appID; }

    public void setChallenge(String challenge) { this.challenge = challenge; }

    public void setFacetID(String facetID) { this.facetID = facetID; }

    public void setChannelBinding(ChannelBinding channelBinding) { this.channelBinding = channelBinding; }
}
