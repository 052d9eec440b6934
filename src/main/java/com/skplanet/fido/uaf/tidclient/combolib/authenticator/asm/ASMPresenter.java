/*
 * Translates ASM JSON requests into authenticator commands, and authenticator replies back into
 * ASM JSON results for the host activity. startActivity checks the intent's action and MIME type,
 * then processRequest parses the "message" JSON. The result either hands a Base64url command to
 * the FingerprintAuthenticator2 (returnTo "authenticator") or finishes the activity at once with a
 * status reply (returnTo "client"). The authenticator's reply returns through the activity's
 * startIntent into sendMessage, which decodes it, builds response data by tag and finishes with a
 * result intent. For sign replies that list stored records, sendMessage instead picks a key handle
 * and re-runs the original request through continueRequest.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMRequest;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import uaf.asm.ActivityHost;
import uaf.asm.CodedException;
import uaf.asm.ProtocolClient;
import uaf.asm.UafAsmAuthenticator;
import uaf.asm.UiCallback;

import fido.authenticator.AuthConstants;
import fido.authenticator.FingerprintAuthenticator2;

import uaf.command.AuthAssertion2;
import uaf.command.AuthCmdResponse;
import uaf.command.AuthKeyRecord;
import uaf.command.DeregisterParams;
import uaf.command.DeregisterResponse2;
import uaf.command.DeregistrationListener;
import uaf.command.GetInfoResponse2;
import uaf.command.KeyFacetList;
import uaf.command.RegisterParams;
import uaf.command.ResponseData;
import uaf.command.SignParams;
import uaf.command.SignRequest;

import uaf.message.PacketFrame;

import app.error.SsoException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

public class ASMPresenter implements UiCallback {

    private static final String TAG = ASMPresenter.class.getSimpleName();

    private ProtocolClient interactor;
    private ActivityHost view;
    /**
     * Built with the host view; processCommand receives each command intent, and the UiCallback
     * methods forward activity events to it.
     */
    private FingerprintAuthenticator2 authController;

    ASMPresenter(ActivityHost view) {
        this.view = view;
        interactor = new UafAsmAuthenticator(this.view.getContext());
        authController = new FingerprintAuthenticator2(this.view);
    }

    /**
     * Every result leaves through this intent. It uses the same FIDO action and ASM MIME type that
     * startActivity requires, carries the response JSON under "message", and echoes the host's
     * fidoType and userName.
     */
    private Intent buildResultIntent(String message) {
        Intent intent = new Intent();
        intent.setAction("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.uaf_asm+json");
        intent.putExtra("message", message);
        intent.putExtra("fidoType", view.getFidoType());
        intent.putExtra("userName", view.getAppId());
        return intent;
    }

    /**
     * Produces one of two results: a client reply holding final status JSON, or an authenticator
     * command. For a command, the typed args are turned into bytes by the interactor and Base64url
     * encoded without padding or wrapping. key is null on a first pass, holds a key handle when
     * continueRequest replays the request, and is used only by Authenticate.
     */
    private ASMRequestProcessingResult processRequest(String message, String callerId, byte[] key) {
        RpLog.logErrorWithTag(TAG, "ASM Request: " + message);
        Gson gson = new Gson();
        ASMRequest request;
        String response, appId = null;
        String jsonStr = null;
        try {
            request = gson.fromJson(message,ASMRequest.class);
        } catch (JsonSyntaxException e) {
            RpLog.logErrorWithTag(TAG, "JsonSyntaxException ::: " + e.getMessage());
            return new ASMRequestProcessingResult("client",
                    buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
        }
        // An invalid request gets an ERR_UNKNOWN client reply, as does every parse or build
        // failure below.
        if (!request.isValid()) {
            RpLog.logErrorWithTag(TAG, "request is Valid ::: " + request);
            return new ASMRequestProcessingResult("client",
                    buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
        }

        // Each case either sets response, plus appId for Register, Authenticate and Deregister,
        // and breaks to the command path, or returns a client result directly.
        switch (request.getRequestType()) {
            case GetInfo:
                try {
                    RpLog.logInfo(TAG, "mASMInteractor.prepareGetInfoCommand() :: " + interactor.randomBytes());
                    // The log line above makes its own randomBytes call; the command sent is the
                    // value from this call.
                    byte[] command = interactor.randomBytes();
                    response = Base64.encodeToString(command, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
                    RpLog.logErrorWithTag(TAG, "GET_INFO_CMD_REQ: " + response);
                } catch (IOException e) {
                    RpLog.logErrorWithTag(TAG, "GetInfo IOException ::: " + e.getMessage());
                    return new ASMRequestProcessingResult("client",
                            buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                }
                break;
            case Register:
                // The generic args are written back to JSON and parsed again, which turns them
                // into the typed parameter class for this request type.
                jsonStr = gson.toJson(request.getArgs());
                RpLog.logWarn(TAG, jsonStr);
                try {
                    SignParams signParams = gson.fromJson(jsonStr,SignParams.class);
                    if (!signParams.isValid()) {
                        return new ASMRequestProcessingResult("client",
                                buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                    }
                    byte[] command = interactor.signPayload(request.getAuthenticatorIndex(), signParams, callerId);
                    response = Base64.encodeToString(command, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
                    appId = signParams.getAppId();
                    RpLog.logErrorWithTag(TAG, "REGISTER_CMD_REQ: " + response);
                } catch (NoSuchAlgorithmException | IOException | JsonSyntaxException e) {
                    return new ASMRequestProcessingResult("client",
                            buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                }
                break;
            case Authenticate:
                jsonStr = gson.toJson(request.getArgs());
                RpLog.logWarn(TAG, jsonStr);
                try {
                    SignRequest signRequest = gson.fromJson(jsonStr, SignRequest.class);
                    if (!signRequest.isValid()) {
                        return new ASMRequestProcessingResult("client",
                                buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                    }
                    // The replay key and the host's user name go into the command; a
                    // CodedException's own code becomes the reply status instead of ERR_UNKNOWN.
                    byte[] command = interactor.encryptPayload(request.getAuthenticatorIndex(), signRequest, callerId, key, view.getAppId());
                    response = Base64.encodeToString(command, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
                    appId = signRequest.getAppId();
                    RpLog.logErrorWithTag(TAG, "SIGN_CMD_REQ: " + response);
                } catch (NoSuchAlgorithmException | IOException | JsonSyntaxException e) {
                    return new ASMRequestProcessingResult("client",
                            buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                } catch (CodedException e) {
                    return new ASMRequestProcessingResult("client",
                            buildResponseJson(e.getCode(), null));
                }
                break;
            case Deregister:
                jsonStr = gson.toJson(request.getArgs());
                RpLog.logWarn(TAG, jsonStr);
                try {
                    DeregisterParams params = gson.fromJson(jsonStr, DeregisterParams.class);
                    if (!params.isValid()) {
                        return new ASMRequestProcessingResult("client",
                                buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                    }
                    byte[] command = interactor.decryptPayload(request.getAuthenticatorIndex(), params, callerId);
                    response = Base64.encodeToString(command, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
                    appId = params.getAppId();
                    RpLog.logErrorWithTag(TAG, "DEREGISTER_CMD_REQ: " + response);
                } catch (NoSuchAlgorithmException | IOException | JsonSyntaxException e) {
                    return new ASMRequestProcessingResult("client",
                            buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                } catch (CodedException e) {
                    return new ASMRequestProcessingResult("client",
                            buildResponseJson(e.getCode(), null));
                }
                break;
            case GetRegistrations:
                // Never reaches the authenticator: the interactor's key facet list is returned
                // directly with status OK.
                KeyFacetList keyFacetList = interactor.getAuthenticatorInfo(request.getAuthenticatorIndex(), callerId);
                return new ASMRequestProcessingResult("client",
                        buildResponseJson(AuthenticatorStatus.OK.getCode(), keyFacetList));
            case OpenSettings:
                try {
                    byte[] command = interactor.getDataByType(request.getAuthenticatorIndex());
                    response = Base64.encodeToString(command, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
                    RpLog.logErrorWithTag(TAG, "OPENSETTINGS_CMD_REQ: " + response);
                } catch (IOException e) {
                    return new ASMRequestProcessingResult("client",
                            buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                }
                break;
            default:
                return new ASMRequestProcessingResult("client",
                        buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
        }

        // The command result carries what sendMessage needs later: the index as a string (null if
        // the request had none), appId (null for GetInfo and OpenSettings), the caller id, and the
        // original JSON for replay.
        ASMRequestProcessingResult result =
                new ASMRequestProcessingResult("authenticator", response);
        result.setAuthenticatorIndex(request.getAuthenticatorIndex() == null ? null : request.getAuthenticatorIndex().toString());
        result.setAppID(appId);
        result.setCallerID(callerId);
        result.setAsmRequest(message);
        return result;
    }

    /**
     * Error replies pass null data; null responseData and exts are left out of the JSON by Gson's
     * default settings, so only the status code appears.
     */
    private String buildResponseJson(int statusCode, Object responseData) {
        ASMResponse response = new ASMResponse();
        response.setStatusCode(statusCode);
        response.setResponseData(responseData);
        response.setExts(null);
        String asmResponseString = new Gson().toJson(response);
        RpLog.logWarn(TAG, "ASM Response: " + asmResponseString);
        return asmResponseString;
    }


    /**
     * The UiCallback methods from here on each make one authenticator call, under different names:
     * onStart calls onEnrollFinished, onDestroy calls startTimeout, onResume calls
     * onActivityHidden.
     */
    @Override
    public void onCancel() {
        authController.cancelProcessing();
    }

    @Override
    public void onStart() {
        authController.onEnrollFinished();
    }

    @Override
    public void onDestroy() {
        authController.startTimeout();
    }

    /**
     * callerId is the caller's signing-certificate fingerprint. A wrong action or type finishes
     * with RESULT_CANCELED and no reply, while a missing message finishes with RESULT_OK and an
     * ERR_UNKNOWN reply.
     */
    @Override
    public void startActivity(Intent intent, String callerId) {
        if(!"org.fidoalliance.intent.FIDO_OPERATION".equals(intent.getAction()) ||
                !"application/fido.uaf_asm+json".equals(intent.getType())) {
            view.getActivity().setResult(Activity.RESULT_CANCELED);
            view.getActivity().finish();
        } else {
            final String message = intent.getStringExtra("message");
            if (message != null) {

                // The first pass has no key handle; only continueRequest supplies one.
                ASMRequestProcessingResult result = processRequest(message, callerId, null);

                if ("authenticator".equals(result.getReturnTo())) {
                    // The request intent is replaced by the command intent. The authenticator's
                    // reply comes back through the activity's startIntent into sendMessage.
                    intent = buildAuthCommandIntent(result);

                    authController.processCommand(intent);
                } else {
                    Intent returnIntent = buildResultIntent(result.getResult());
                    RpLog.logErrorWithTag(TAG, "ASM Response: " + result.getResult());
                    view.getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    view.getActivity().finish();
                }

            } else {
                ASMRequestProcessingResult result = new ASMRequestProcessingResult("client",
                        buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                Intent returnIntent = buildResultIntent(result.getResult());
                RpLog.logErrorWithTag(TAG,   "ASM Response: " + result.getResult());
                view.getActivity().setResult(Activity.RESULT_OK, returnIntent);
                view.getActivity().finish();
            }
        }
    }

    /**
     * The arguments are the extras startIntent read: fidoType is the AuthenticatorIndex string and
     * request is the original ASM JSON, kept for a possible replay.
     */
    @Override
    public void sendMessage(String authResponse, String appId, String callerId, String fidoType, String request) {

        String response = null;
        AuthCmdResponse authCmdResponse= null;
        int statusCode = AuthenticatorStatus.OK.getCode();
        final ResponseData responseData;
        boolean error = false;
        // Decoded with the same Base64url flags used to encode the commands.
        byte[] response1 = Base64.decode(authResponse, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);

        try {
            // A parse failure skips all tag handling, so the reply carries ERR_UNKNOWN and no
            // data.
            authCmdResponse = interactor.parseMessage(response1);
        } catch (SsoException | UnsupportedEncodingException e) {
            RpLog.logWarn(TAG, e.getMessage());
            error = true;
            statusCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
        }

        if(!error) {
            // Defaults to 0 when no index came back; for example "1" gives index 1, which later
            // selects the AAID for the keystore alias.
            int index = 0;
            if (fidoType != null) {
                index = Integer.parseInt(fidoType);
            }
            if (AuthenticatorStatus.OK.getCode() == authCmdResponse.getStatusCode()) {
                // Each branch casts the parsed reply to the class paired with its tag and lets the
                // interactor build the ASM response data.
                switch (authCmdResponse.getTag()) {
                    case TAG_UAFV1_GETINFO_CMD_RESPONSE:
                        RpLog.logErrorWithTag(TAG, "GET_INFO_CMD_RESP: " + authResponse);
                        GetInfoResponse2 getInfoResponse = (GetInfoResponse2) authCmdResponse;
                        responseData = interactor.processRequest(getInfoResponse);
                        break;
                    case TAG_UAFV1_REGISTER_CMD_RESPONSE:
                        RpLog.logErrorWithTag(TAG, "REGISTER_CMD_RESP: " + authResponse);
                        AuthAssertion2 authAssertion = (AuthAssertion2) authCmdResponse;
                        responseData = interactor.startAuthentication(authAssertion, appId, callerId,index, view.getAppId());
                        break;
                    case TAG_UAFV1_SIGN_CMD_RESPONSE:
                        RpLog.logErrorWithTag(TAG, "SIGN_CMD_RESP: " + authResponse);
                        RegisterParams registerResponse = (RegisterParams) authCmdResponse;
                        final byte[] secKey;
                        // With no stored records the interactor builds the response data and the
                        // activity finishes as normal.
                        if (registerResponse.getAuthRecords() == null || registerResponse.getAuthRecords().size() <= 0) {
                            responseData = interactor.startRegistration(registerResponse, appId, callerId, index);
                        } else {
                            // index the auth records by key handle
                            Map<String, AuthKeyRecord> duplicate = new HashMap<>();
                            for (AuthKeyRecord authKeyRecord : registerResponse.getAuthRecords()) {
                                try {
                                    if (authKeyRecord.getUsername() != null) {
                                        String userName = new String(authKeyRecord.getUsername(), "UTF-8");
                                        if (!duplicate.containsKey(userName)) {
                                            duplicate.put(userName, authKeyRecord);
                                        }
                                    }
                                } catch (UnsupportedEncodingException ignored) {
                                }
                            }
                            // With several distinct usernames, the record is chosen by the host's
                            // user name and replayed only if the Android keystore holds a
                            // certificate under the derived alias. Otherwise the activity finishes
                            // with status OK and no data.
                            if (duplicate.size() > 1) {
                                try {
                                    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                                    // A KeyStore must be loaded before it can be queried;
                                    // AndroidKeyStore takes a null parameter.
                                    ks.load(null);

                                    AuthKeyRecord authKeyRecord = duplicate.get(view.getAppId());
                                    if (authKeyRecord != null) {
                                        int hashLength;
                                        // Passed to PacketFrame with the key handle, for example
                                        // 32 under SHA-256. The second part it yields, Base64url
                                        // encoded, is the alias parameter.
                                        if ("SHA-256".equals(AuthConstants.hashAlgorithm)) {
                                            hashLength = 32;
                                        } else {
                                            hashLength = 0;
                                        }

                                        PacketFrame dataFrame = null;
                                        dataFrame = new PacketFrame(authKeyRecord.getKeyHandle(), hashLength);
                                        byte[] keyHandle = dataFrame.getSecondPart();
                                        String param = Base64.encodeToString(keyHandle, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
										RpLog.logDebug("param : " + param);
                                        Certificate x509 = ks.getCertificate(facet.FacetUtils.deriveAlias(AuthConstants.getAaidFromIndex(index), param));
                                        if (x509 != null) {
                                            secKey = authKeyRecord.getKeyHandle();
                                            // The full key handle goes into a replay of the
                                            // original request. Returning here skips the finish
                                            // below, because continueRequest either sends a new
                                            // command or finishes itself.
                                            continueRequest(request, callerId, secKey);
                                            return;
                                        }
                                    }
                                } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
                                }
                                responseData = null;
                            } else {
                                secKey = registerResponse.getAuthRecords().get(0).getKeyHandle();
                                continueRequest(request, callerId, secKey);
                                return;
                            }

                        }

                        break;
                    case TAG_UAFV1_DEREGISTER_CMD_RESPONSE:
                        RpLog.logErrorWithTag(TAG, "DEREGISTER_CMD_RESP: " + authResponse);
                        DeregisterResponse2 deregisterResponse = (DeregisterResponse2) authCmdResponse;
                        // The deregister reply is handed to the interactor, and the ASM reply
                        // carries only the status.
                        interactor.handleResponse(deregisterResponse);
                        responseData = null;
                        break;
                    case TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE:
                        RpLog.logErrorWithTag(TAG, "OPENSETTINGS_CMD_RESP: " + authResponse);
                        DeregistrationListener deregistrationListener = (DeregistrationListener) authCmdResponse;
                        interactor.handleNotification(deregistrationListener);
                        responseData = null;
                        break;
                    default:
                        // An unrecognised tag turns an OK reply into ERR_UNKNOWN.
                        statusCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
                        responseData = null;
                        break;
                }
            } else {
                try {
                    // A runtime failure while reading the authenticator's status is mapped to
                    // ERR_UNKNOWN.
                    statusCode = authCmdResponse.getStatusCode();
                } catch (RuntimeException e) {
                    RpLog.logWarn(TAG, "STATUS CODE MAPPING ERROR: " + e);
                    statusCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
                }
                responseData = null;
            }
        } else {
            responseData = null;
        }

        ASMResponse asmResponse = new ASMResponse();
        asmResponse.setStatusCode(statusCode);
        asmResponse.setExts(null);
        // Data is attached only when the status is OK and the data is non-null; any other case
        // sends just the status.
        if (AuthenticatorStatus.OK.getCode() == statusCode) {
            if (responseData != null) {
                asmResponse.setResponseData(responseData);
            }
        }
        response = new Gson().toJson(asmResponse);
        RpLog.logErrorWithTag(TAG, "ASM Response: " + response);
        Intent returnIntent = buildResultIntent(response);
        view.getActivity().setResult(Activity.RESULT_OK, returnIntent);
        view.getActivity().finish();
    }

    /**
     * The isStart false path from the activity's setResult2.
     */
    @Override
    public void setResultCode(int code) {
        authController.onVerificationError(false, code);
    }

    /**
     * Repeats the second half of startActivity with a key handle and without the action or type
     * check. A null message finishes with an ERR_UNKNOWN reply.
     */
    public void continueRequest(String message, String callerId, byte[] key) {
        if (message != null) {
            ASMRequestProcessingResult result = processRequest(message, callerId, key);
            if ("authenticator".equals(result.getReturnTo())) {
                Intent intent = buildAuthCommandIntent(result);
                authController.processCommand(intent);
            } else {
                Intent returnIntent = buildResultIntent(result.getResult());
                view.getActivity().setResult(Activity.RESULT_OK, returnIntent);
                view.getActivity().finish();
            }

        } else {
            ASMRequestProcessingResult result = new ASMRequestProcessingResult("client",
                    buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
            Intent returnIntent = buildResultIntent(result.getResult());
            view.getActivity().setResult(Activity.RESULT_OK, returnIntent);
            view.getActivity().finish();
        }
    }

    /**
     * These extra keys match the ones startIntent reads from the reply, except that the command
     * travels as "AuthCommand" and the reply as "AuthCommandResponse".
     */
    private Intent buildAuthCommandIntent(ASMRequestProcessingResult result) {
        Intent intent = new Intent();
        intent.putExtra("AuthCommand", result.getResult());
        intent.putExtra("AppID", result.getAppID());
        intent.putExtra("CallerID", result.getCallerID());
        intent.putExtra("AuthenticatorIndex", result.getAuthenticatorIndex());
        intent.putExtra("ASMRequest", result.getAsmRequest());
        return intent;
    }

    @Override
    public void onResult(int code) {
        // The isStart true path from the activity's setResult2.
        authController.onVerificationError(true, code);
    }

    @Override
    public void onSignature(Signature signature) {
        authController.completeSign(signature);
    }

    @Override
    public void onResume() {
        authController.onActivityHidden();
    }

    /**
     * returnTo "client" means result is the final ASM response JSON; "authenticator" means result
     * is a Base64url command. The remaining fields are set only in the "authenticator" case.
     */
    public class ASMRequestProcessingResult {
        private String returnTo;
        private String result;

        private String appID;
        private String authenticatorIndex;
        private String callerID;
        private String asmRequest;

        public ASMRequestProcessingResult(String returnTo, String result) {
            super();
            this.returnTo = returnTo;
            this.result = result;
        }

        public String getAppID() {
            return appID;
        }

        public String getAsmRequest() {
            return asmRequest;
        }

        public String getAuthenticatorIndex() {
            return authenticatorIndex;
        }

        public String getCallerID() {
            return callerID;
        }

        public String getResult() {
            return result;
        }

        public String getReturnTo() {
            return returnTo;
        }

        public void setAppID(String appID) {
            this.appID = appID;
        }

        public void setAsmRequest(String asmRequest) {
            this.asmRequest = asmRequest;
        }

        public void setAuthenticatorIndex(String authenticatorIndex) {
            this.authenticatorIndex = authenticatorIndex;
        }

        public void setCallerID(String callerID) {
            this.callerID = callerID;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public void setReturnTo(String returnTo) {
            this.returnTo = returnTo;
        }


    }

}
