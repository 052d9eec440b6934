/*
 * Checks the incoming intent and the fields of parsed UAF requests against length, encoding and
 * presence rules. Each validator logs the first field that fails and returns false instead of
 * throwing. The registration and authentication checks cover the challenge, then the username or
 * transactions. Both pass the policy to validatePolicy, which runs validateMatchCriteria on every
 * entry, and that uses validateExtension. validateOperationHeader runs the same extension check on
 * header exts. Only the header and extension validators accept a null argument.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.DeregisterAuthenticator;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.DeregistrationRequest;
import app.tcf.Extension2;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.MatchCriteria;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.OperationHeader;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Policy;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationRequest;
import app.tcf.DisplayContent;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFMessage;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import util.Base64Utils;
import util.IntentLogger;

import java.util.List;

public class RequestValidator {
    public static String TAG = IntentLogger.getTag(RequestValidator.class);

    /**
     * Checks only that the key exists; the value stored under it may still be null.
     */
    public static boolean hasMessageExtra(Intent intent) {
        if ( ! intent.hasExtra("message")) {
            RpLog.logErrorWithTag(TAG, "Has not extra message");
            return false;
        }

        return true;
    }

    public static boolean validateAuthenticationRequest(AuthenticationRequest message) {
        // The challenge must be 8 to 64 characters inclusive and pass Base64Utils.isBase64Url. For
        // example, 7 characters fail and 64 pass.
        if (message.getChallenge() == null || message.getChallenge().isEmpty() ||
            !(message.getChallenge().length() >= 8 && message.getChallenge().length() <= 64 ) ||
            !Base64Utils.isBase64Url(message.getChallenge())
        ) {
            RpLog.logErrorWithTag(TAG, "challenge is not present or a field doesn't correspond to its type and value");
            return false;
        }

        // A null or empty transaction list passes. Each entry needs a content type of text/plain
        // or image/png, ignoring case, and non-empty content. PNG entries also need
        // characteristics, and text/plain content may be at most 200 characters.
        if (message.getTransaction() != null && message.getTransaction().size() > 0) {
            for (DisplayContent transaction : message.getTransaction()) {
                if (transaction.getContentType() == null || transaction.getContentType().isEmpty() ||
                        !(transaction.getContentType().equalsIgnoreCase("text/plain")
                                || transaction.getContentType().equalsIgnoreCase("image/png"))) {
                    RpLog.logErrorWithTag(TAG, "transaction is not present or a field doesn't correspond to its type and value");
                    return false;
                }

                if (transaction.getContentType().equalsIgnoreCase("image/png") &&
                        transaction.getCharacteristics() == null) {
                    RpLog.logErrorWithTag(TAG, "tcDisplayPNGCharacteristics is not present or a field doesn't correspond to its type and value");
                    return false;
                }

                if (transaction.getContent() == null || transaction.getContent().isEmpty()) {
                    RpLog.logErrorWithTag(TAG, "content is not present or a field doesn't correspond to its type and value");
                    return false;
                } else if (transaction.getContentType().equalsIgnoreCase("text/plain")) {
                    if (transaction.getContent().length() > 200) {
                        RpLog.logErrorWithTag(TAG, "content is not present or a field doesn't correspond to its type and value");
                        return false;
                    }
                }

            }
        }

        // Unlike transactions, the policy is mandatory, and a missing policy fails.
        if (message.getPolicy() != null) {
            if (!validatePolicy(message.getPolicy())) {
                RpLog.logErrorWithTag(TAG, "policy is not present or a field doesn't correspond to its type and value");
                return false;
            }
        } else {
            RpLog.logErrorWithTag(TAG, "policy is not present or a field doesn't correspond to its type and value");
            return false;
        }

        return true;
    }

    public static boolean validateDeregistrationRequest(DeregistrationRequest message) {
        // Needs at least one authenticator. For each one, the aaid must be exactly 9 characters,
        // and the keyID must be 32 to 2048 characters and Base64url.
        if ( message.getAuthenticators() == null || message.getAuthenticators().size() == 0 ) {
            RpLog.logErrorWithTag(TAG, "authenticators is not present or a field doesn't correspond to its type and value");
            return false;
        }

        for (DeregisterAuthenticator authenticatorInfo : message.getAuthenticators()) {
            if ( authenticatorInfo.getAaid() == null || authenticatorInfo.getAaid().isEmpty() ||
                 authenticatorInfo.getAaid().length() != 9 )  {
                RpLog.logErrorWithTag(TAG, "aaid is not present or a field doesn't correspond to its type and value");
                return false;
            }

            if ( authenticatorInfo.getKeyID() == null || authenticatorInfo.getKeyID().isEmpty() ||
                 !(authenticatorInfo.getKeyID().length() >= 32 && authenticatorInfo.getKeyID().length() <= 2048) ||
                 !Base64Utils.isBase64Url(authenticatorInfo.getKeyID())  ) {
                RpLog.logErrorWithTag(TAG, "keyID is not present or a field doesn't correspond to its type and value");
                return false;
            }
        }

        return true;
    }

    /**
     * A null extension is valid. A present one needs non-null data, though it may be empty, and a
     * non-null id of at most 32 characters.
     */
    public static boolean validateExtension(Extension2 extension) {
        // extension does not need to be present
        if ( extension != null ) {
            if ( extension.getData() == null  ) {
                RpLog.logErrorWithTag(TAG, "data is not present or a field doesn't correspond to its type and value");
                return false;
            }

            if ( extension.getId() == null || extension.getId().length() > 32 ) {
                RpLog.logErrorWithTag(TAG, "id is not present or a field doesn't correspond to its type and value");
                return false;
            }
        }

        return true;
    }

    public static boolean validateMatchCriteria(MatchCriteria matchCriteria) {

        // Each list is optional, and a null or empty list passes. Only lengths are checked: 9 for
        // an aaid and 4 for a vendorID.
        if (matchCriteria.getAaid() != null) {
            for (String aaid : matchCriteria.getAaid()) {
                if (aaid.length() != 9) {
                    RpLog.logErrorWithTag(TAG, "aaid is not present or a field doesn't correspond to its type and value");
                    return false;
                }
            }
        }

        if (matchCriteria.getVendorID() != null) {

            for (String vendorID : matchCriteria.getVendorID()) {
                if (vendorID.length() != 4) {
                    RpLog.logErrorWithTag(TAG, "vendorID is not present or a field doesn't correspond to its type and value");
                    return false;
                }
            }
        }

        if (matchCriteria.getKeyIDs() != null) {

            for (String keyId : matchCriteria.getKeyIDs()) {

                // KeyIDs use the same rule as in deregistration: 32 to 2048 characters inclusive,
                // then the Base64url check.
                if (!(keyId.length() >= 32 && keyId.length() <= 2048)) {
                    RpLog.logErrorWithTag(TAG, "keyID is not present or a field doesn't correspond to its type and value");
                    return false;
                }

                if (!Base64Utils.isBase64Url(keyId)) {
                    RpLog.logErrorWithTag(TAG, "keyID is not present or a field doesn't correspond to its type and value");
                    return false;
                }
            }
        }

        if (matchCriteria.getExts() != null) {
            for (Extension2 extension : matchCriteria.getExts()) {
                // No extra log here, since validateExtension already logged which field failed.
                if (!validateExtension(extension)) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean validateOperationHeader(OperationHeader header) {
        if ( header == null ) {
            RpLog.logErrorWithTag(TAG, "header is not present or a field doesn't correspond to its type and value");
            return false;
        }

        // Major and minor must be present, but their values are not range-checked here.
        if (header.getUpv() == null || header.getUpv().getMajor() == null || header.getUpv().getMinor() == null  ) {
            RpLog.logErrorWithTag(TAG, "upv is not present or a field doesn't correspond to its type and value");
            return false;
        }

        if (header.getOp() == null ) {
            RpLog.logErrorWithTag(TAG, "op is not present or a field doesn't correspond to its type and value");
            return false;
        }

        // appID and serverData are optional. When present, they are limited to 512 and 1536
        // characters.
        if (header.getAppID() != null ) {
            if (header.getAppID().length() > 512 ) {
                RpLog.logErrorWithTag(TAG, "appID is not present or a field doesn't correspond to its type and value");
                return false;
            }
        }

        if ( header.getServerData() != null ) {
            if (header.getServerData().length() > 1536) {
                RpLog.logErrorWithTag(TAG, "serverData is not present or a field doesn't correspond to its type and value");
                return false;
            }
        }

        if ( header.getExts() != null ) {
            for ( Extension2 extension : header.getExts() ) {
                if ( !validateExtension(extension) ) {
                    RpLog.logErrorWithTag(TAG, "exts is not present or a field doesn't correspond to its type and value");
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean validatePolicy(Policy policy) {
        // accepted is a list of lists. The outer list and every inner list must be non-empty, and
        // each criterion in them must be valid.
        if ( policy.getAccepted() == null || policy.getAccepted().size() == 0 ) {
            RpLog.logErrorWithTag(TAG, "accepted is not present or a field doesn't correspond to its type and value");
            return false;
        }

        for ( List<MatchCriteria> accepted : policy.getAccepted() ) {
            if ( accepted == null || accepted.size() == 0) {
                RpLog.logErrorWithTag(TAG, "accepted is not present or a field doesn't correspond to its type and value");
                return false;
            }

            for ( MatchCriteria matchCriteria: accepted) {
                if ( !validateMatchCriteria(matchCriteria) ) {
                    return false;
                }
            }
        }

        // disallowed is optional, but every entry in it must pass the same match-criteria rules.
        if ( policy.getDisallowed() != null ) {
            for ( MatchCriteria matchCriteria: policy.getDisallowed()) {
                if ( !validateMatchCriteria(matchCriteria) ) {
                    RpLog.logErrorWithTag(TAG, "disallowed is not present or a field doesn't correspond to its type and value");
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean validateRegistrationRequest(RegistrationRequest registRequest) {

        // validate challenge
        if ( registRequest.getChallenge() == null || registRequest.getChallenge().isEmpty() ||
            !(registRequest.getChallenge().length() >= 8 && registRequest.getChallenge().length() <= 64) ||
             !Base64Utils.isBase64Url(registRequest.getChallenge())) {
            RpLog.logErrorWithTag(TAG, "challenge is not present or a field doesn't correspond to its type and value");
            return false;
        }

        // validate username
        if ( registRequest.getUsername() == null || registRequest.getUsername().isEmpty() ||
             registRequest.getUsername().length() > 128 ) {
            RpLog.logErrorWithTag(TAG, "username is not present or a field doesn't correspond to its type and value");
            return false;
        }

        if ( registRequest.getPolicy() != null ) {
            if ( !validatePolicy(registRequest.getPolicy()) ) {
                RpLog.logErrorWithTag(TAG, "policy is not present or a field doesn't correspond to its type and value");
                return false;
            }
        } else {
            RpLog.logErrorWithTag(TAG, "policy is not present or a field doesn't correspond to its type and value");
            return false;
        }

        return true;
    }


    public static boolean validateUafMessage(UAFMessage uafMessage ) {
        // Checks only that the protocol message is present and non-empty. Its content is not
        // parsed here.
        if ( uafMessage.getUafProtocolMessage() == null || uafMessage.getUafProtocolMessage().isEmpty()) {
            RpLog.logErrorWithTag(TAG, "uafProtocolMessage is not present or a field doesn't correspond to its type and value");
            return false;
        }

       return true;
    }

    /**
     * Requires the exact FIDO_OPERATION action, the exact MIME type
     * application/fido.uaf_client+json and a non-empty UAFIntentType extra. It does not check that
     * the extra's value names a known type.
     */
    public static boolean validateIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        String intentType = intent.getStringExtra("UAFIntentType");

        if (action == null || !action.equals("org.fidoalliance.intent.FIDO_OPERATION") ||
                type == null || !type.equals("application/fido.uaf_client+json")) {
            RpLog.logErrorWithTag(TAG, "Either action or type value are not appropriate!");
            RpLog.logErrorWithTag(TAG, "action = " + intent.getAction() + ", type " + intent.getType());
            return false;
        }
        if (intentType == null || intentType.isEmpty()) {
            RpLog.logErrorWithTag(TAG, "The UAFIntentType value should not be null or empty!");
            return false;
        }

        return true;
    }
}
