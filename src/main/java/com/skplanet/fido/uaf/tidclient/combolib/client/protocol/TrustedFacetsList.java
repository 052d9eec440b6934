/*
 * Holds the parsed trusted-facet entries as read-only data; the list stays null if the input had
 * no such key.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import java.util.List;

/** The AppID URL's body: {"trustedFacets":[…]}. */
public class TrustedFacetsList {
    private List<TrustedFacets> trustedFacets;

    public List<TrustedFacets> getTrustedFacets() { return trustedFacets; }
}
