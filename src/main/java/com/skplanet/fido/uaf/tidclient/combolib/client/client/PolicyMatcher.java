/*
 * Matches authenticators against a UAF policy in two passes. The first drops every authenticator
 * that matches any disallowed criterion. The second walks the accepted combinations in order and,
 * for each criterion, takes the first still-unused allowed authenticator that matches. A
 * combination yields a group only when every criterion got its own authenticator. matches checks
 * one criterion field by field and fails at the first field that is set and unmet.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.MatchCriteria;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Policy;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * UAF policy matching: each accepted entry is an AND-list of criteria, met by one authenticator per
 * criterion; each met entry gives one group. Authenticators matching a disallowed criterion never
 * take part. Absent criteria fields match anything.
 */
public final class PolicyMatcher {
    private PolicyMatcher() {
    }

    public static List<ArrayList<AuthenticatorInfo>> matchAuthenticators(Policy policy, List<AuthenticatorInfo> authenticators) {
        // Keeps the input order, which decides which authenticator the search below picks first.
        List<AuthenticatorInfo> allowed = new ArrayList<>();
        for (AuthenticatorInfo info : authenticators) {
            boolean disallowed = false;
            // A null disallowed list filters nothing.
            if (policy.getDisallowed() != null) {
                for (MatchCriteria criteria : policy.getDisallowed()) {
                    if (matches(criteria, info)) {
                        disallowed = true;
                        break;
                    }
                }
            }
            if (!disallowed) {
                allowed.add(info);
            }
        }

        List<ArrayList<AuthenticatorInfo>> groups = new ArrayList<>();
        // With no accepted list the result is an empty list, not null.
        if (policy.getAccepted() == null) {
            return groups;
        }
        for (List<MatchCriteria> combination : policy.getAccepted()) {
            ArrayList<AuthenticatorInfo> group = new ArrayList<>();
            for (MatchCriteria criteria : combination) {
                AuthenticatorInfo found = null;
                for (AuthenticatorInfo info : allowed) {
                    // group.contains stops one authenticator filling two criteria of the same
                    // combination; the first matching authenticator in list order is taken.
                    if (!group.contains(info) && matches(criteria, info)) {
                        found = info;
                        break;
                    }
                }
                if (found == null) {
                    // One unmet criterion discards the whole combination.
                    group = null;
                    break;
                }
                group.add(found);
            }
            // An empty combination yields an empty group, which is skipped.
            if (group != null && !group.isEmpty()) {
                groups.add(group);
            }
        }
        return groups;
    }

    static boolean matches(MatchCriteria c, AuthenticatorInfo info) {
        // A set aaid list must contain the authenticator's aaid exactly.
        if (c.getAaid() != null && !c.getAaid().contains(info.getAaid())) {
            return false;
        }
        if (c.getVendorID() != null) {
            String aaid = info.getAaid();
            // The vendor is the aaid text before '#', so ABCD#0001 gives ABCD; an aaid without '#'
            // is checked as a null vendor.
            String vendor = aaid == null || aaid.indexOf('#') < 0 ? null : aaid.substring(0, aaid.indexOf('#'));
            if (!c.getVendorID().contains(vendor)) {
                return false;
            }
        }
        if (c.getKeyIDs() != null) {
            // Passes when any one requested key id is among the authenticator's; an authenticator
            // with no key ids fails.
            boolean any = false;
            if (info.getKeyIDs() != null) {
                for (String keyId : c.getKeyIDs()) {
                    any |= info.getKeyIDs().contains(keyId);
                }
            }
            if (!any) {
                return false;
            }
        }
        // The bit-field criteria need at least one shared bit, and an unset authenticator value
        // fails. A criterion of 0x06 passes an authenticator with 0x02 but fails one with 0x01.
        if (c.getUserVerification() != null && (info.getUserVerification() == null
                || (c.getUserVerification() & info.getUserVerification()) == 0)) {
            return false;
        }
        if (c.getKeyProtection() != null && (info.getKeyProtection() == null
                || (c.getKeyProtection() & info.getKeyProtection()) == 0)) {
            return false;
        }
        if (c.getMatcherProtection() != null && (info.getMatcherProtection() == null
                || (c.getMatcherProtection() & info.getMatcherProtection()) == 0)) {
            return false;
        }
        if (c.getAttachmentHint() != null && (info.getAttachmentHint() == null
                || (c.getAttachmentHint() & info.getAttachmentHint()) == 0)) {
            return false;
        }
        if (c.getTcDisplay() != null && (info.getTcDisplay() == null
                || (c.getTcDisplay() & info.getTcDisplay()) == 0)) {
            return false;
        }
        // Single-valued fields must appear in the criterion's list.
        if (c.getAuthenticationAlgorithms() != null && !c.getAuthenticationAlgorithms().contains(info.getAuthenticationAlgorithm())) {
            return false;
        }
        if (c.getAssertionSchemes() != null && !c.getAssertionSchemes().contains(info.getAssertionScheme())) {
            return false;
        }
        if (c.getAttestationTypes() != null) {
            boolean any = false;
            if (info.getAttestationTypes() != null) {
                for (Short type : info.getAttestationTypes()) {
                    // Each attestation type is widened to int for the lookup; one type in common
                    // is enough.
                    any |= c.getAttestationTypes().contains(type.intValue());
                }
            }
            if (!any) {
                return false;
            }
        }
        // Fields left null in the criterion were skipped, so an empty criterion matches any
        // authenticator.
        return true;
    }
}
