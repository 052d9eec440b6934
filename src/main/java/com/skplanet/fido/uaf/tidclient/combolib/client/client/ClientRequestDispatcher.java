/*
 * Turns incoming FIDO UAF client intents into authenticator (ASM) requests and activity results
 * for the hosting ClientActivity. processRequest is the entry point. Discovery is answered at once
 * from the authenticator list in AsmInfoStore. Policy checks and UAF operations parse the JSON
 * message, keep only well-formed protocol 1.0 operations, build a Base64 final challenge and match
 * authenticators against the request policy. One match is executed directly, while several are
 * stored in AsmInfoStore and handed to AuthenticatorSelectorActivity for the user to choose. When
 * the app ID is another https origin, work pauses for a trusted-facets fetch and resumes in
 * FacetCheckCallback.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMActivity;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AuthenticatorSelectorActivity;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.ASMRequester;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.AuthenticateRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.DeregisterRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.GetInfoRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.RegisterRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.ChannelBinding;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.DeregisterAuthenticator;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.DeregistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.FinalChallengeParams;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Operation;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.OperationHeader;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Policy;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.TrustedFacetsList;
import app.tcf.Version2;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.Authenticator;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.DiscoveryData;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFIntentType;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFMessage;
import com.skplanet.fido.uaf.tidclient.util.ErrorReporter;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import fido.asm.AsmInfoStore;

import util.Base64Utils;
import util.IntentLogger;

import exception.ASMException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import request.OperationEnvelope;
import context.RequestContext;

import sk.com.talsavia.R;

import net.jalvovia.HttpResponseHandler;

/**
 * Holds no request state of its own: started requests, pending choice lists and the discovery
 * request count all live in the shared AsmInfoStore, so the activity results that arrive later can
 * find them.
 */
public class ClientRequestDispatcher {
    public static String TAG = IntentLogger.getTag(ClientRequestDispatcher.class);
    private ClientActivity mClientActivity;
    private Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Flattened "package/class" form of the hosting activity, sent back as the componentName extra
     * of a discovery result.
     */
    private String mComponentName;
    /**
     * Shared store that supplies authenticators for discovery and policy matching, and that
     * collects requesters by request ID, selector choice lists and the discovery request count.
     */
    private AsmInfoStore asmInfoManager;

    /**
     * Reads the calling package and component name straight away, so the activity must already be
     * started by an intent when the dispatcher is built.
     */
    public ClientRequestDispatcher(ClientActivity clientActivity, AsmInfoStore asmInfoManager) {
        this.mClientActivity = clientActivity;
        this.asmInfoManager = asmInfoManager;
        RpLog.logChunked(TAG, "ClientRequestDispatcher Call Package : " + mClientActivity.getCallingPackage());
        mComponentName = this.mClientActivity.getComponentName().flattenToString();
    }


    /**
     * Accepts only protocol version 1.0: a header with major 1 and minor 1 returns false, and so
     * does major 2 with minor 0.
     */
    private boolean checkMessageAsVersion(Version2 upv) {
        Version2 myUpv = new Version2(Short.valueOf((short) 1), Short.valueOf((short) 0));
        if (myUpv.getMajor().equals(upv.getMajor()) && myUpv.getMinor().equals(upv.getMinor())) {
            return true;
        }
        return false;
    }

    /**
     * Runs the full operation pipeline in check-only mode, which stops after policy matching and
     * starts no ASM request.
     */
    private void checkPolicy(RequestContext requestContext) {
        String uafMessageString = requestContext.getUafMessage();
        String channelBindingInfo = requestContext.getChannelBindings();
        String origin = requestContext.getOrigin();

        UAFMessage uafMessage = mGson.fromJson(uafMessageString, UAFMessage.class);
        ChannelBinding channelBinding = mGson.fromJson(channelBindingInfo, ChannelBinding.class);
        RpLog.logChunked(TAG, "uafMessage = " + mGson.toJson(uafMessage));
        // A true result means every operation was checked here, so the activity is finished with
        // OK. On false a facet fetch is pending, and FacetCheckCallback finishes the activity
        // instead.
        if (processUAFOperation(requestContext, true)) {
            mClientActivity.finishActivity(AuthenticatorStatus.OK.getCode());
        }
    }

    /**
     * Returns the first entry that passes validation and carries version 1.0. Entries that fail
     * either test are skipped. An empty list, or one with no such entry, gives null, which the
     * caller turns into PROTOCOL_ERROR.
     */
    private AuthenticationRequest extractAuthenticationRequest(List<AuthenticationRequest> list) {
        for (AuthenticationRequest authenticationRequest : list) {
            if (RequestValidator.validateAuthenticationRequest(authenticationRequest)) {
                if (checkMessageAsVersion(authenticationRequest.getHeader().getUpv())) {
                    return authenticationRequest;
                } else {
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * Same scan as for authentication: the first valid 1.0 deregistration request wins, otherwise
     * null.
     */
    private DeregistrationRequest extractDeregistrationRequest(List<DeregistrationRequest> list) {
        for (DeregistrationRequest deregistrationRequest : list) {
            if (RequestValidator.validateDeregistrationRequest(deregistrationRequest)) {
                if (checkMessageAsVersion(deregistrationRequest.getHeader().getUpv())) {
                    return deregistrationRequest;
                } else {
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * Same scan for registration: the first valid 1.0 request is returned, otherwise null.
     */
    private RegistrationRequest extractRegistraionRequest(List<RegistrationRequest> list) {
        for (RegistrationRequest registrationRequest : list) {
            if (RequestValidator.validateRegistrationRequest(registrationRequest)) {
                if (checkMessageAsVersion(registrationRequest.getHeader().getUpv())) {
                    return registrationRequest;
                } else {
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * Lists the activities that resolve an intent aimed at ASMActivity. MATCH_DEFAULT_ONLY keeps
     * only activities that accept the default category.
     */
    private List<ResolveInfo> getASMResolveInfos(Context context) {
        Intent intent = new Intent(context, ASMActivity.class);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return resolveInfos;

    }

    /**
     * Starts from 1.0 and overrides it from a "major.minor" string resource. "1.2" gives major 1
     * and minor 2.
     */
    private Version2 getClientVersion() {
        Version2 version = new Version2(Short.valueOf((short) 1), Short.valueOf((short) 0));

        try {

            String value = mClientActivity.getString(R.string.fido_combo_client_version);
            // Major is set before minor is parsed. A resource of "2" sets major 2, then indexing
            // [1] throws, so the result is 2.0 rather than the 1.0 fallback.
            version.setMajor(Short.parseShort(value.split("\\.")[0]));
            version.setMinor(Short.parseShort(value.split("\\.")[1]));
        } catch (Exception e) {
            RpLog.logWarn(TAG, e.getMessage());
        }
        return version;
    }

    /**
     * Builds the reply to a DISCOVER intent from the supported UAF versions, a fixed vendor
     * string, the client version and the authenticators AsmInfoStore currently holds.
     */
    private DiscoveryData getDiscoveryData() {

        List<Version2> uafVersion = new ArrayList<>();
        // Lists only protocol 1.0, the same version that checkMessageAsVersion and
        // getOperationRequest accept.
        uafVersion.add(new Version2(Short.valueOf((short) 1), Short.valueOf((short) 0)));

        List<Authenticator> authenticators = this.asmInfoManager.getAuthenticators();

        Version2 clientVersion = getClientVersion();
        String clientVender = "ExampleVendor";

        DiscoveryData result = new DiscoveryData();
        result.setSupportedUAFVersions(uafVersion);
        result.setClientVendor(clientVender);
        result.setClientVersion(clientVersion);
        result.setAvailableAuthenticators(authenticators);

        return result;
    }

    /**
     * The challenge is the Base64 of the Gson JSON of the parameters. Any failure in serializing
     * or encoding becomes an ASMException with ERR_UNKNOWN, which aborts the operation.
     */
    private String getFinalChallenge(FinalChallengeParams finalChallengeParams) {
        String result = null;
        try {
            result = Base64Utils.encodeBase64(mGson.toJson(finalChallengeParams));
            return result;
        } catch (Exception e) {
            RpLog.logErrorWithTag(TAG, "get error while make finalChallenge" + e);
            throw new ASMException(AuthenticatorStatus.ERR_UNKNOWN.getCode());
        }

    }

    /**
     * Linear scan over the map keys by operation type, because the keys are whole header objects
     * and the same op can arrive under different headers.
     */
    private boolean containsOperation(Map<OperationHeader, Object> operationMap, Operation op) {
        for (OperationHeader header : operationMap.keySet()) {
            if (header.getOp() == op) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the UAF protocol message, a JSON array of operations, into a map from header to typed
     * request. The result is never empty, and every op type in it appears only once; any other
     * outcome throws PROTOCOL_ERROR.
     */
    private Map<OperationHeader, Object> getOperationRequest(String uafProtocolMessage) {
        Map<OperationHeader, Object> operationMap = new HashMap<>();


        // First parse only as generic envelopes, to read each header and learn which typed shape
        // to parse the message as next.
        List<OperationEnvelope> operationEnvelopes = mGson.fromJson(uafProtocolMessage, new TypeToken<ArrayList<OperationEnvelope>>() {
        }.getType());


        for (OperationEnvelope opEnv : operationEnvelopes) {

            OperationHeader operationHeader = opEnv.getHeader();
            boolean validationResult = RequestValidator.validateOperationHeader(operationHeader);

            // One invalid header rejects the whole message, even when other entries are fine.
            if (!validationResult) {
                throw new ASMException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
            } else if (operationHeader.getUpv().getMajor().shortValue() == 1 && operationHeader.getUpv().getMinor().shortValue() == 0) {
                Operation op = operationHeader.getOp();
                if (op == Operation.Reg) {
                    // The whole message is parsed again as a list of the typed request, and the
                    // extractor picks the first valid 1.0 entry, which need not be the envelope
                    // being looped over.
                    List<RegistrationRequest> registrationRequests = mGson.fromJson(uafProtocolMessage, new TypeToken<ArrayList<RegistrationRequest>>() {
                    }.getType());

                    //Extract a valid RegistrationRequest with a supported protocol version
                    RegistrationRequest reg = extractRegistraionRequest(registrationRequests);
                    // A Reg header without any valid 1.0 registration in the message is a protocol
                    // error.
                    if (reg == null)
                        throw new ASMException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());

                    //Reg can be requested only once in an UAFMessage
                    if (containsOperation(operationMap, op))
                        throw new ASMException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
                    // Two Reg envelopes fail here on the second pass, because both passes extract
                    // a request and the first already put a Reg key into the map.
                    operationMap.put(operationHeader, reg);

                } else if (op == Operation.Auth) {
                    // Same typed re-parse as for Reg, now for authentication requests.
                    List<AuthenticationRequest> authenticationRequests = mGson.fromJson(uafProtocolMessage, new TypeToken<ArrayList<AuthenticationRequest>>() {
                    }.getType());


                    AuthenticationRequest auth = extractAuthenticationRequest(authenticationRequests);
                    if (auth == null)
                        throw new ASMException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());


                    // A second Auth envelope in the same message is rejected, as for Reg.
                    if (containsOperation(operationMap, op))
                        throw new ASMException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
                    operationMap.put(operationHeader, auth);

                } else if (op == Operation.Dereg) {
                    // Same typed re-parse for deregistration requests.
                    List<DeregistrationRequest> deregistrationRequests = mGson.fromJson(uafProtocolMessage, new TypeToken<ArrayList<DeregistrationRequest>>() {
                    }.getType());
                    DeregistrationRequest dereg = extractDeregistrationRequest(deregistrationRequests);
                    if (dereg == null)
                        throw new ASMException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());


                    // A second Dereg envelope in the same message is rejected, as for Reg and
                    // Auth.
                    if (containsOperation(operationMap, op))
                        throw new ASMException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
                    operationMap.put(operationHeader, dereg);
                }
            }
        }


        // Reached when every envelope had an unsupported version or an unknown op, or when the
        // array was empty.
        if (operationMap.size() == 0)
            throw new ASMException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());


        return operationMap;
    }

    /**
     * Bundles the app ID, the server challenge, the caller-supplied facet ID and the channel
     * binding. This is the object serialized into the final challenge.
     */
    private FinalChallengeParams makeFinalChallengeParams(ChannelBinding channelBinding, OperationHeader operationHeader, String serverChallenge, String facetId) {
        FinalChallengeParams challengParams = new FinalChallengeParams();

        challengParams.setAppID(operationHeader.getAppID());
        challengParams.setChallenge(serverChallenge);
        challengParams.setFacetID(facetId);
        challengParams.setChannelBinding(channelBinding);

        return challengParams;
    }

    /**
     * Matches the request policy against the authenticators registered for the facet. It then runs
     * one AuthenticateRequest directly, or stores per-group requesters and starts the selector for
     * the user.
     */
    private void processAuthentication(RequestContext requestContext, AuthenticationRequest auth, ChannelBinding channelBinding, boolean checkPolicyOnly) {
        OperationHeader authenticationHeader = auth.getHeader();
        Policy policy = auth.getPolicy();
        String serverChallenge = auth.getChallenge();

        // The facet is derived from the app ID before an empty app ID is replaced below, so the
        // lookup uses the value as received.
        String facetId = FacetUtils.getFacetId(mClientActivity, authenticationHeader.getAppID());
        String callerId = FacetUtils.getApkKeyHash(mClientActivity);

        // An absent or empty app ID defaults to the caller's APK key hash. The header is changed
        // in place, so the final challenge and the requests built later carry it.
        if (authenticationHeader.getAppID() == null || authenticationHeader.getAppID().isEmpty()) {
            authenticationHeader.setAppID(callerId);
        }

        // The caller's key hash, not the looked-up facet ID, is written as facetID into the
        // challenge parameters.
        FinalChallengeParams finalChallengeParams = makeFinalChallengeParams(channelBinding, authenticationHeader, serverChallenge, callerId);

        String finalChallenge = getFinalChallenge(finalChallengeParams);

        // Each inner list is one policy-matching group of authenticators, for example one group
        // [A] and another [B, C].
        List<ArrayList<AuthenticatorInfo>> matchedAuthenticatorInfos = PolicyMatcher.matchAuthenticators(policy, asmInfoManager.findAuthenticatorsForApp(facetId));

        if (matchedAuthenticatorInfos.size() < 1) {
            throw new ASMException(AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode());
        }


        // Check-only mode ends after proving that at least one group matches; no request is
        // executed.
        if (checkPolicyOnly) {
            return;
        }

        // Only one group holding one authenticator skips the selector. Example: [[A]] runs A at
        // once, while [[A, B]] or [[A], [B]] go to the selector.
        if (matchedAuthenticatorInfos.size() == 1 && matchedAuthenticatorInfos.get(0).size() == 1) {
            ASMRequester asmResponse = new AuthenticateRequest(requestContext, matchedAuthenticatorInfos.get(0).get(0), auth, finalChallenge, asmInfoManager);
            int requestId = asmResponse.execute();
            this.asmInfoManager.requestersByIndex.put(requestId, asmResponse);
        } else {
            // The store keeps the matched groups, so the selector result can be mapped back to
            // them.
            asmInfoManager.authenticatorInfoLists = matchedAuthenticatorInfos;

            // Titles and requesters are built group by group in the same order, so index i of the
            // selector choice matches index i of requesterLists.
            ArrayList<String> authenticatorTitles = new ArrayList<>();
            List<ArrayList<ASMRequester>> asmRequesters = new ArrayList<>();

            for (ArrayList<AuthenticatorInfo> matchedAuthenticatorInfoList : matchedAuthenticatorInfos) {
                StringBuilder stringBuilder = new StringBuilder();

                ArrayList<ASMRequester> requesters = new ArrayList<>();

                // Joins the titles in a group with ", ", so group [A, B] shows as "A, B", and
                // builds one requester per authenticator without executing it.
                for (int i = 0; i < matchedAuthenticatorInfoList.size(); i++) {
                    stringBuilder.append(matchedAuthenticatorInfoList.get(i).getTitle());
                    if (i < matchedAuthenticatorInfoList.size() - 1) {
                        stringBuilder.append(", ");
                    }

                    ASMRequester asmRequester = new AuthenticateRequest(requestContext, matchedAuthenticatorInfoList.get(i), auth, finalChallenge, asmInfoManager);
                    requesters.add(asmRequester);
                }

                if (stringBuilder.length() > 0) {
                    authenticatorTitles.add(stringBuilder.toString());
                }

                if (requesters.size() > 0) {
                    asmRequesters.add(requesters);
                }

            }

            // requesterLists is replaced only when at least one requester was built. Since every
            // matched group has members, this holds whenever this branch is reached.
            if (asmRequesters.size() > 0) {
                this.asmInfoManager.requesterLists = asmRequesters;
            }

            // Only the titles are passed to the selector, with no UAFIntentType or serialized
            // groups as in registration. The chosen requesters are read from AsmInfoStore.
            Intent intent = new Intent(
                    this.mClientActivity.getApplicationContext(), AuthenticatorSelectorActivity.class
            );
            intent.putStringArrayListExtra("authenticatorTitles", authenticatorTitles);
            // Request code 32768 is the one ClientActivity has to match in onActivityResult to
            // take the user's choice.
            mClientActivity.startActivityForResult(intent, 32768);
        }
    }

    /**
     * Starts one DeregisterRequest for each authenticator listed in the request. Deregistration
     * has no policy and no final challenge.
     */
    private void processDeregistration(RequestContext requestContext, DeregistrationRequest dereg) {
        OperationHeader authenticationHeader = dereg.getHeader();
        String facetId = FacetUtils.getFacetId(mClientActivity, authenticationHeader.getAppID());
        String callerId = FacetUtils.getApkKeyHash(mClientActivity);

        if (authenticationHeader.getAppID() == null || authenticationHeader.getAppID().isEmpty()) {
            authenticationHeader.setAppID(callerId);
        }


        // At least one authenticator must be registered for the facet, otherwise
        // NO_SUITABLE_AUTHENTICATOR is thrown.
        List<AuthenticatorInfo> authenticatorInfos = asmInfoManager.findAuthenticatorsForApp(facetId);
        if (authenticatorInfos.size() < 1) {
            throw new ASMException(AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode());
        }

        // Entries run in order, and each is executed as soon as it is found. If a later AAID is
        // unknown, the ERR_UNKNOWN throw leaves the earlier requests already started.
        for (DeregisterAuthenticator authenticator : dereg.getAuthenticators()) {
            String aaid = authenticator.getAaid();
            String keyID = authenticator.getKeyID();

            // The lookup is by facet and AAID; the key ID is passed to the request only.
            AuthenticatorInfo authenticatorInfo = asmInfoManager.findAuthenticator(facetId, aaid);

            if (authenticatorInfo == null) {
                throw new ASMException(AuthenticatorStatus.ERR_UNKNOWN.getCode());
            }


            // The requester is stored under the ID returned by execute, so its ASM result can be
            // routed back to it.
            ASMRequester asmResponse = new DeregisterRequest(requestContext, authenticatorInfo, dereg, keyID, asmInfoManager);
            int requestId = asmResponse.execute();
            this.asmInfoManager.requestersByIndex.put(requestId, asmResponse);

        }


    }

    /**
     * Answers discovery synchronously and closes the activity, with no ASM request.
     */
    private void processDiscovery() {
        DiscoveryData discoveryData = getDiscoveryData();

        Intent result = new Intent();
        // The intent type is sent as its enum name string, and the discovery data as a JSON
        // string.
        result.putExtra("UAFIntentType", UAFIntentType.DISCOVER_RESULT.name());
        result.putExtra("componentName", mComponentName);
        result.putExtra("discoveryData", mGson.toJson(discoveryData));
        // The OK code is sent as a short extra.
        result.putExtra("errorCode", (short) AuthenticatorStatus.OK.getCode());

        mClientActivity.setResult(Activity.RESULT_OK, result);
        mClientActivity.finish();
    }

    /**
     * Same flow as processAuthentication, but it builds RegisterRequest objects and gives the
     * selector more context.
     */
    private void processRegistration(RequestContext requestContext, RegistrationRequest registrationRequest, ChannelBinding channelBinding, boolean checkPolicyOnly) {

        RpLog.logChunked(TAG, "processRegistration : " + requestContext.toString());
        OperationHeader registrationHeader = registrationRequest.getHeader();
        Policy policy = registrationRequest.getPolicy();
        String serverChallenge = registrationRequest.getChallenge();

        String facetId = FacetUtils.getFacetId(mClientActivity, registrationHeader.getAppID());
        String callerId = FacetUtils.getApkKeyHash(mClientActivity);


        if (registrationHeader.getAppID() == null || registrationHeader.getAppID().isEmpty()) {
            registrationHeader.setAppID(callerId);
        }

        FinalChallengeParams finalChallengeParams = makeFinalChallengeParams(channelBinding, registrationHeader, serverChallenge, callerId);
        String finalChallenge = getFinalChallenge(finalChallengeParams);

        // Policy matching groups the authenticators registered for the facet; the size checks
        // below rely on these groups.
        List<AuthenticatorInfo> authenticatorInfos = asmInfoManager.findAuthenticatorsForApp(facetId);
        List<ArrayList<AuthenticatorInfo>> matchedAuthenticatorInfos = PolicyMatcher.matchAuthenticators(policy, authenticatorInfos);

        // An empty match is logged with the policy before failing, and no request is started.
        if (matchedAuthenticatorInfos.size() < 1) {
            RpLog.logErrorWithTag(TAG, "matchedAuthenticatorInfos Empty : " + authenticatorInfos.toArray().toString() + " \n policy : " + policy.toString());
            throw new ASMException(AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode());
        }

        // Check-only mode returns here, after the match has been proved and before anything is
        // executed.
        if (checkPolicyOnly) {
            return;
        }

        // Exactly one group with one authenticator runs directly, as in authentication; any other
        // shape goes to the selector.
        if (matchedAuthenticatorInfos.size() == 1 && (matchedAuthenticatorInfos.get(0)).size() == 1) {
            ASMRequester asmResponse = new RegisterRequest(requestContext, matchedAuthenticatorInfos.get(0).get(0), registrationRequest, finalChallenge, asmInfoManager);
            int requestId = asmResponse.execute();
            this.asmInfoManager.requestersByIndex.put(requestId, asmResponse);
        } else {
            // Shared with the selector through the store, and also serialized below into an extra.
            asmInfoManager.authenticatorInfoLists = matchedAuthenticatorInfos;

            ArrayList<String> authenticatorTitles = new ArrayList<>();
            List<ArrayList<ASMRequester>> asmRequesters = new ArrayList<>();

            for (ArrayList<AuthenticatorInfo> matchedAuthenticatorInfoList : matchedAuthenticatorInfos) {
                StringBuilder stringBuilder = new StringBuilder();

                ArrayList<ASMRequester> requesters = new ArrayList<>();
                for (int i = 0; i < matchedAuthenticatorInfoList.size(); i++) {
                    stringBuilder.append(matchedAuthenticatorInfoList.get(i).getTitle());
                    if (i < matchedAuthenticatorInfoList.size() - 1) {
                        stringBuilder.append(", ");
                    }

                    ASMRequester asmRequester = new RegisterRequest(requestContext, matchedAuthenticatorInfoList.get(i), registrationRequest, finalChallenge, asmInfoManager);
                    requesters.add(asmRequester);
                }

                if (stringBuilder.length() > 0) {
                    authenticatorTitles.add(stringBuilder.toString());
                }

                if (requesters.size() > 0) {
                    asmRequesters.add(requesters);
                }

            }

            if (asmRequesters.size() > 0) {
                this.asmInfoManager.requesterLists = asmRequesters;
            }

            Intent intent = new Intent(this.mClientActivity.getApplicationContext(), AuthenticatorSelectorActivity.class);
            // Unlike authentication, the selector receives the operation name, here "Reg".
            intent.putExtra("UAFIntentType", registrationHeader.getOp().name());
            intent.putStringArrayListExtra("authenticatorTitles", authenticatorTitles);

            Gson gson = new Gson();
            // A plain Gson instance, which keeps default HTML escaping, serializes the stored
            // groups for the selector.
            intent.putExtra("matchedAuthenticatorInfos", gson.toJson(asmInfoManager.authenticatorInfoLists));

            // Uses the same request code 32768 as authentication, so the caller tells the two
            // apart by the stored requester lists.
            mClientActivity.startActivityForResult(intent, 32768);
        }
    }

    /**
     * Full processing, not check-only; the boolean result is not needed because the facet callback
     * reports its own outcome.
     */
    private void processUAFOperation(RequestContext requestContext) {
        processUAFOperation(requestContext, false);
    }


    /**
     * Sends a GetInfoRequest to every ASM activity found that needs no permission, storing each
     * under its request ID and recording how many are outstanding.
     */
    public void discoverASM(UAFIntentType uafIntentType, String fidoType, String fidoNextType, String userName) {
        // A completion-status intent only marks a request as pending and queries no
        // authenticators.
        if (uafIntentType == UAFIntentType.UAF_OPERATION_COMPLETION_STATUS) {
            mClientActivity.setPendingRequest(true);
            return;
        }

        RpLog.logTrace(TAG, "Discovering available authenticators...");

        RequestContext.RequestContextBuilder builder = new RequestContext.RequestContextBuilder(mClientActivity, null);
        builder.setUafIntentType(UAFIntentType.DISCOVER);

        RequestContext requestContext = builder.build();

        // The context is built with a null intent and type DISCOVER, and every GetInfoRequest
        // below shares it.
        List<ResolveInfo> asmInfos = getASMResolveInfos(mClientActivity);
        int requestIndex = 0;
        for (ResolveInfo asmInfo : asmInfos) {
            ActivityInfo activityInfo = asmInfo.activityInfo;
            String permission = activityInfo.permission;
            // ASM activities that declare a permission are skipped, so they never get an index.
            if (permission != null && !permission.isEmpty()) {
                continue;
            }
            try {

                // If the label lookup or the request fails, the catch below logs it and the loop
                // goes on with the next ASM.
                CharSequence authenticatorTitle = mClientActivity.getPackageManager().getApplicationLabel(activityInfo.applicationInfo).toString();
                RpLog.logTrace(TAG, authenticatorTitle.toString() + "(" + activityInfo.name + ") authenticator was discovered.");

                ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
                // The index is used up once the component is known, even if the request fails below
                int asmIndex = requestIndex++;

                // Each request carries its own index, so replies can be told apart. The index is
                // 0, 1, 2 … over the ASMs that reached this point.
                GetInfoRequest getInfoRequest = new GetInfoRequest(
                        requestContext,
                        componentName,
                        asmIndex,
                        this.asmInfoManager
                );
                getInfoRequest.setUserName(userName);
                getInfoRequest.setUserFidoType(fidoType, fidoNextType);


                // Only requests whose execute returned are recorded, because a throw skips the
                // put.
                int requestId = getInfoRequest.execute();
                asmInfoManager.requestersByIndex.put(requestId, getInfoRequest);
            } catch (Exception e) {
                RpLog.logErrorWithTag(TAG, "Can't access to " + activityInfo.packageName + " because of permission error of " + activityInfo.permission + e);
            }

        }

        // An empty store means no ASM could be asked, so the activity is finished with
        // NO_SUITABLE_AUTHENTICATOR.
        if (asmInfoManager.requestersByIndex.size() == 0) {
            RpLog.logTrace(TAG, "It was not able to discover for available authenticators.");
            mClientActivity.finishActivity(AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode());
            return;
        }

        // requestCount equals the number of recorded requesters, so the reply handling can tell
        // when all of them have answered.
        this.asmInfoManager.requestCount = this.asmInfoManager.requestersByIndex.size();
    }

    /**
     * Dispatches by intent type; a type not named here is ignored. The ASMExceptions thrown here
     * and below propagate to the caller.
     */
    public void processRequest(Intent intent, UAFIntentType type) {
        RpLog.logChunked(TAG, "Start " + type.name() + " request processing.");
        if (type == (UAFIntentType.DISCOVER)) {
            processDiscovery();
        } else if (type == UAFIntentType.CHECK_POLICY) {
            // A policy check needs a non-empty message; channel bindings are not required here.
            String uafMessage = intent.getStringExtra("message");
            String callerId = intent.getStringExtra("origin");

            if (uafMessage == null || uafMessage.isEmpty()) {
                throw new ASMException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
            }
            RequestContext.RequestContextBuilder builder = new RequestContext.RequestContextBuilder(mClientActivity, intent);
            RequestContext requestContext = builder.build();

            checkPolicy(requestContext);
        } else if (type == (UAFIntentType.UAF_OPERATION)) {
            RequestContext.RequestContextBuilder builder = new RequestContext.RequestContextBuilder(mClientActivity, intent);
            RequestContext requestContext = builder.build();
            String uafMessage = intent.getStringExtra("message");
            String callerId = intent.getStringExtra("origin");
            String channelBindingsString = intent.getStringExtra("channelBindings");

            // An operation needs both a message and channel bindings, so either one missing or
            // empty fails as PROTOCOL_ERROR before any parsing.
            if (uafMessage == null || uafMessage.isEmpty() || channelBindingsString == null || channelBindingsString.isEmpty()) {
                throw new ASMException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
            }


            processUAFOperation(requestContext);
        } else if (type == (UAFIntentType.UAF_OPERATION_COMPLETION_STATUS)) {
            processUAFOperationCompletion(intent);
        }

    }

    /**
     * Checks that a completion intent carries a message and a response code, then closes the
     * activity with RESULT_OK and no data.
     */
    public void processUAFOperationCompletion(Intent result) {

        String uafProtocolMessage = result.getStringExtra("message");
        // Short.MIN_VALUE is the default, so an absent responseCode reads as -32768, which is -(1
        // << 15), and is rejected below.
        short errorCode = result.getShortExtra("responseCode", Short.MIN_VALUE);
        if (uafProtocolMessage == null || uafProtocolMessage.isEmpty() || errorCode == -(1 << 15)) {
            throw new ASMException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
        }

        // A null data intent returns only RESULT_OK to the caller.
        mClientActivity.setResult(Activity.RESULT_OK, null);
        mClientActivity.finish();
    }

    /** false: a trusted-facets fetch was started; its callback goes on (and ends a policy check). */
    private boolean processUAFOperation(RequestContext requestContext, boolean checkPolicyOnly) {
        // The message and channel bindings come from the RequestContext, which was built from the
        // same intent that processRequest checked.
        String uafMessageString = requestContext.getUafMessage();
        String channelBindingInfo = requestContext.getChannelBindings();
        String origin = requestContext.getOrigin();

        UAFMessage uafMessage = mGson.fromJson(uafMessageString, UAFMessage.class);
        ChannelBinding channelBinding = mGson.fromJson(channelBindingInfo, ChannelBinding.class);
        // The outer UAFMessage is validated first; the operations inside it are validated in
        // getOperationRequest.
        boolean result = RequestValidator.validateUafMessage(uafMessage);
        if (!result) {
            throw new ASMException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
        }

        // Operations are handled in map iteration order, which is the order of the HashMap, not
        // the order in the message.
        Map<OperationHeader, Object> operationRequests = getOperationRequest(uafMessage.getUafProtocolMessage());
        for (Map.Entry<OperationHeader, Object> operation : operationRequests.entrySet()) {
            OperationHeader operationHeader = operation.getKey();
            Operation op = operationHeader.getOp();

            // The facet is derived from the app ID as received, before any default is applied.
            String facetId = FacetUtils.getFacetId(mClientActivity, operationHeader.getAppID());
            String callerId = FacetUtils.getApkKeyHash(mClientActivity);

            // An empty app ID is filled with the caller's key hash and needs no facet check.
            if (operationHeader.getAppID() == null || operationHeader.getAppID().isEmpty()) {
                operationHeader.setAppID(callerId);
            } else {
                // A foreign https app ID is checked against its trusted facets first; processing resumes in the callback
                if (FacetUtils.isHttpsUrl(facetId)) {
                    // The fetch is started only for an https facet whose origin differs from the
                    // caller. The callback takes over just this operation, and this call returns
                    // false without handling any remaining entries.
                    if (!FacetUtils.isSameOrigin(facetId, callerId)) {
                        FacetUtils.fetchTrustedFacets(facetId, new FacetCheckCallback(facetId, callerId, requestContext, operation.getValue(), channelBinding, checkPolicyOnly));
                        return false;
                    }
                }
            }

            // Dereg is skipped in check-only mode, since it has no policy to check; Reg and Auth
            // receive the flag.
            if (op == Operation.Reg) {
                processRegistration(requestContext, (RegistrationRequest) operation.getValue(), channelBinding, checkPolicyOnly);
            } else if (op == Operation.Auth) {
                processAuthentication(requestContext, (AuthenticationRequest) operation.getValue(), channelBinding, checkPolicyOnly);
            } else if (op == Operation.Dereg && !checkPolicyOnly) {
                processDeregistration(requestContext, (DeregistrationRequest) operation.getValue());
            }
        }
        return true;
    }

    /**
     * Carries one paused operation through the trusted-facets HTTP fetch. Each outcome either
     * resumes processing or finishes the activity with an error code.
     */
    class FacetCheckCallback extends HttpResponseHandler {
        /**
         * Receives the constructor's first argument, which the caller passes as the looked-up
         * facet ID.
         */
        private String appId;
        private String facetId;
        private RequestContext requestContext;
        private Object operationRequest;
        private ChannelBinding channelBinding;
        /**
         * Mirrors checkPolicyOnly. When true, a successful check finishes the activity with OK.
         */
        private boolean checkOnly = false;

        /**
         * The first two arguments are validated together by isValidatedFacetId in onSuccess, in
         * the order appId, facetId.
         */
        public FacetCheckCallback(String appId, String facetId, RequestContext requestContext, Object operationRequest, ChannelBinding channelBinding, boolean checkOnly) {
            this.facetId = facetId;
            this.appId = appId;
            this.requestContext = requestContext;
            this.operationRequest = operationRequest;
            this.channelBinding = channelBinding;
            this.checkOnly = checkOnly;
        }

        /**
         * A non-success HTTP response ends the operation with ERR_UNKNOWN, whatever the status
         * code.
         */
        @Override
        public void onErrorResponse(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
            int errorCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();

            UAFIntentType uafIntentType = requestContext.getUafIntentType();
            String resultType = mClientActivity.getResultType(uafIntentType);
            mClientActivity.finishWithResult(resultType, errorCode);
        }

        /**
         * A transport failure keeps the code of an ASMException and otherwise maps to ERR_UNKNOWN.
         */
        @Override
        public void onFailure(Throwable error) {
            int errorCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
            if (error instanceof ASMException) {
                errorCode = ((ASMException) error).getErrorCode();
            }
            UAFIntentType uafIntentType = requestContext.getUafIntentType();
            String resultType = mClientActivity.getResultType(uafIntentType);
            mClientActivity.finishWithResult(resultType, errorCode);
        }

        /**
         * Parses the fetched trusted-facets list, rejects an untrusted facet, then resumes the
         * stored operation by its runtime type. Any exception is mapped to an error result.
         */
        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
            try {
                // The response body is decoded as UTF-8 before it is parsed as JSON.
                String trustedFacetsString = new String(responseBody, "UTF-8");
                RpLog.logChunked(HttpResponseHandler.TAG, "trustedFacets = " + trustedFacetsString);

                TrustedFacetsList trustedFacetsList = mGson.fromJson(trustedFacetsString, TrustedFacetsList.class);
                // An untrusted facet is reported through ErrorReporter before the operation is
                // stopped.
                if (!FacetUtils.isValidatedFacetId(appId, facetId, trustedFacetsList)) {
                    ErrorReporter errorReporter = ErrorReporter.getInstance();

                    errorReporter.setCode(AuthenticatorStatus.UNTRUSTED_FACET_ID.name());
                    errorReporter.setMessage("" + facetId);
                    errorReporter.setSegment("facetID is untrusted");

                    errorReporter.sendReport(true);

                    // Thrown inside the try block, so the catch below finishes the activity with
                    // UNTRUSTED_FACET_ID.
                    throw new ASMException(AuthenticatorStatus.UNTRUSTED_FACET_ID.getCode());
                }

                // Dispatches on the stored object's type, because only the request, not its header
                // op, was kept. Dereg is skipped in check-only mode, as in processUAFOperation.
                if (operationRequest instanceof RegistrationRequest)
                    processRegistration(requestContext, (RegistrationRequest) operationRequest, channelBinding, checkOnly);
                else if (operationRequest instanceof AuthenticationRequest)
                    processAuthentication(requestContext, (AuthenticationRequest) operationRequest, channelBinding, checkOnly);
                else if (operationRequest instanceof DeregistrationRequest && !checkOnly)
                    processDeregistration(requestContext, (DeregistrationRequest) operationRequest);
                // Finishes with OK only in check-only mode. Otherwise the started requests or the
                // selector finish the activity later.
                if (checkOnly)
                    mClientActivity.finishActivity(AuthenticatorStatus.OK.getCode());
            } catch (Exception e) {
                // Any exception other than an ASMException, such as a JSON parse error, becomes
                // ERR_UNKNOWN. The result type is derived from the request's intent type.
                int errorCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
                if (e instanceof ASMException) {
                    errorCode = ((ASMException) e).getErrorCode();
                }
                UAFIntentType uafIntentType = requestContext.getUafIntentType();
                String resultType = mClientActivity.getResultType(uafIntentType);
                mClientActivity.finishWithResult(resultType, errorCode);
            }
        }
    }
}
