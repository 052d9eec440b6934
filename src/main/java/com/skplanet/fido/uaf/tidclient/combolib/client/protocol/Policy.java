/*
 * Wraps a policy's accepted and disallowed criteria. toString renders the whole object as JSON
 * through a new Gson instance, and by Gson's default, null fields are left out of that text.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.google.gson.Gson;

import java.util.List;

/** UAF policy: accepted (OR of AND-lists) and disallowed criteria. */
public class Policy {
    private List<List<MatchCriteria>> accepted;
    private List<MatchCriteria> disallowed;

    public List<List<MatchCriteria>> getAccepted() { return accepted; }

    public List<MatchCriteria> getDisallowed() { return disallowed; }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
