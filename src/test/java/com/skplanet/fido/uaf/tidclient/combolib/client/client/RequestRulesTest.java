/*
 * Exercises RequestValidator and PolicyMatcher on requests and policies that Gson builds from JSON
 * strings, so every field is set just as it would arrive in a wire message. The first test checks
 * which challenges, usernames and aaid forms pass validation. The second checks how a policy and a
 * list of AuthenticatorInfo become groups of matching authenticators.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Policy;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** UAF request validation and policy matching rules. */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {
    /**
     * Splices the challenge and username into JSON without escaping, under a policy with one
     * accepted group naming one aaid; a value holding a quote would break the JSON.
     */
    private static RegistrationRequest reg(String challenge, String username) {
        return new Gson().fromJson("{\"challenge\":\"" + challenge + "\",\"username\":\"" + username
                + "\",\"policy\":{\"accepted\":[[{\"aaid\":[\"CD01#07D2\"]}]]}}", RegistrationRequest.class);
    }

    @Test
    public void registrationChallengeAndUsernameLimits() {
        // An eight-character challenge passes, while the seven-character one on the next line
        // fails.
        assertTrue(RequestValidator.validateRegistrationRequest(reg("abcdefgh", "u")));
        assertFalse(RequestValidator.validateRegistrationRequest(reg("abcdefg", "u")));
        // Nine characters long, so only the '+' can make this one fail.
        assertFalse(RequestValidator.validateRegistrationRequest(reg("abc+defgh", "u")));
        // A 129-character username is expected to fail, with the challenge already shown to pass.
        char[] longName = new char[129];
        Arrays.fill(longName, 'x');
        assertFalse(RequestValidator.validateRegistrationRequest(reg("abcdefgh", new String(longName))));
        // Validated alone, the aaid with three characters after '#' fails, where the
        // four-character "CD01#07D2" in reg passes.
        assertFalse(RequestValidator.validatePolicy(new Gson().fromJson("{\"accepted\":[[{\"aaid\":[\"CD01#7D2\"]}]]}", Policy.class)));
    }

    @Test
    public void policyGroupsNeedEveryCriterionAndDropDisallowedAuthenticators() {
        // Two authenticators that differ in aaid and in userVerification (2 and 4), each matching
        // a different criterion below.
        AuthenticatorInfo fingerprint = new AuthenticatorInfo();
        fingerprint.setAaid("CD01#07D2");
        fingerprint.setUserVerification(2L);
        AuthenticatorInfo passcode = new AuthenticatorInfo();
        passcode.setAaid("CD01#07D1");
        passcode.setUserVerification(4L);
        Gson gson = new Gson();

        // One group holds two criteria, each met by a different authenticator, so the group's
        // match holds both: size 2.
        Policy both = gson.fromJson("{\"accepted\":[[{\"aaid\":[\"CD01#07D2\"]},{\"userVerification\":4}]]}", Policy.class);
        assertEquals(2, PolicyMatcher.matchAuthenticators(both, Arrays.asList(fingerprint, passcode)).get(0).size());

        // No authenticator has userVerification 16, so the whole group fails and no group is
        // returned.
        Policy missing = gson.fromJson("{\"accepted\":[[{\"aaid\":[\"CD01#07D2\"]},{\"userVerification\":16}]]}", Policy.class);
        assertTrue(PolicyMatcher.matchAuthenticators(missing, Arrays.asList(fingerprint, passcode)).isEmpty());

        // The vendorID criterion fits both authenticators; the disallowed entry removes the 07D1
        // one.
        Policy vendorButNotPin = gson.fromJson("{\"accepted\":[[{\"vendorID\":[\"CD01\"]}]],"
                + "\"disallowed\":[{\"aaid\":[\"CD01#07D1\"]}]}", Policy.class);
        // The passcode authenticator is listed first, so finding the fingerprint one at index 0
        // shows that the disallowed one was dropped.
        assertEquals("CD01#07D2", PolicyMatcher.matchAuthenticators(vendorButNotPin, Arrays.asList(passcode, fingerprint)).get(0).get(0).getAaid());
    }
}
