/*
 * Runs a FIDO UAF process against the relying-party server through static state. initialize stores
 * the application context and client id and sets the device id from the stored or freshly fetched
 * advertising id. requestFidoProcessByProvider posts the authorize request; requestFido then posts
 * for a UAF request. runUafOperation launches the client operation and parks it in
 * pendingOperation until onActivityResult hands the answer back, and sendUafResponse posts the
 * result and reports a FidoResult. Each server reply passes through Reply, which sends failures
 * and unexpected statuses to the caller's onFailure. A user cancel with another amr left restarts
 * the request step with the next authenticator.
 */
package com.skplanet.fido.uaf.tidclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFMessage;
import com.skplanet.fido.uaf.tidclient.data.AuthenticatorResult;
import com.skplanet.fido.uaf.tidclient.data.FidoAuthorizeData;
import com.skplanet.fido.uaf.tidclient.data.FidoResult;
import com.skplanet.fido.uaf.tidclient.data.OIDCError;
import com.skplanet.fido.uaf.tidclient.data.RpUrl;
import com.skplanet.fido.uaf.tidclient.network.ResultCallback;
import com.skplanet.fido.uaf.tidclient.network.ServerConnection;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkError;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkResponse;
import com.skplanet.fido.uaf.tidclient.operataion.FidoTypeOperation;
import com.skplanet.fido.uaf.tidclient.operataion.Operation;
import com.skplanet.fido.uaf.tidclient.operataion.OperationCallback;
import com.skplanet.fido.uaf.tidclient.operataion.OperationFactory;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.DeviceInfo;
import com.skplanet.fido.uaf.tidclient.util.AdvertisingIdHelper;
import com.skplanet.fido.uaf.tidclient.util.AuthRequestBuilder;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;
import com.skplanet.fido.uaf.tidclient.util.PrepareRequestBuilder;
import com.skplanet.fido.uaf.tidclient.util.Request;
import com.skplanet.fido.uaf.tidclient.util.RpInterface;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The relying-party side of the FIDO SDK. It talks to the FIDO RP server at {@link RpUrl#HOST_NAME}
 * (JSON over HTTP) and runs the UAF operations through the FIDO client's intents:
 * <ul>
 * <li>prepare: GET host + path (client_id, target_id, application_type, only_provider, device_id)
 * answers the authenticator list ({@link AuthenticatorResult});</li>
 * <li>authorize: POST host/fido/v1/authorize (the OIDC request) answers the authorize data
 * {op, app_id, transaction_id, amr, authenticators};</li>
 * <li>UAF exchange: POST host/fido/v1/uaf/request answers {"uafRequest": UAF message}; the client's
 * result goes to POST host/fido/v1/uaf/response, answered by a redirect whose Location ends the
 * process ({@link FidoResult}).</li>
 * </ul>
 * The activity that starts a process must hand its activity results to {@link #onActivityResult}.
 */
public final class RpClient {
    private static final String TAG = "RpClient";
    /** Request code of the FIDO client intents started by RpClient. */
    public static final int REQUEST_CODE_FIDO = 0x4649;
    /** Completion status sent to the FIDO client once the server accepted a response (UAF 1200 OK). */
    private static final int SERVER_OK = 1200;

    /** Authenticator kinds: "PIN" runs the passcode authenticator, any other the fingerprint one. */
    public enum FidoType {
        FPT, PIN
    }

    /**
     * Set by initialize or, failing that, from the first activity passed to requestFido.
     * getPackageName and the prepare call's preference write read it.
     */
    private static Context appContext;
    private static String rpClientId;
    /**
     * Null until setLanguage is called, which leaves the choice to the device locale.
     */
    private static Boolean korean;
    /**
     * Holds at most one operation: starting another replaces it. onActivityResult clears it before
     * delivering, so each result is handled once.
     */
    private static Operation pendingOperation;

    private RpClient() {
    }

    public static void setHost(String hostUrl) {
        // Trailing slashes are stripped so the fixed paths, which begin with a slash, join without
        // doubling; host// becomes host. A null host becomes empty, leaving only the path.
        RpUrl.HOST_NAME = hostUrl == null ? "" : hostUrl.replaceAll("/+$", "");
    }

    public static void initialize(Context context, String clientId) {
        // Prefers the application context so the static field does not keep an activity; falls
        // back to the given context when there is none.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        rpClientId = clientId;
        String adId = PrefStore.getInstance(appContext).getAdvertisingId();
        // A stored advertising id is applied at once. Otherwise it is fetched asynchronously, so
        // requests sent before the callback carry whatever device id DeviceInfo held before, and
        // an empty fetched id changes nothing.
        if (!TextUtils.isEmpty(adId)) {
            DeviceInfo.getDeviceInfo().setDeviceID(adId);
        } else {
            AdvertisingIdHelper.fetchAdvertisingId(appContext, new AdvertisingIdHelper.AdIdCallback() {
                @Override
                public void onAdvertisingId(String id) {
                    if (!TextUtils.isEmpty(id)) {
                        DeviceInfo.getDeviceInfo().setDeviceID(id);
                    }
                }
            });
        }
    }

    public static String getRpClientId() {
        // Fails until initialize has run with a non-null client id.
        if (rpClientId == null) {
            throw new IllegalStateException("RpClient is not initialized.");
        }
        return rpClientId;
    }

    public static String getPackageName() {
        // Empty rather than null before initialization.
        return appContext == null ? "" : appContext.getPackageName();
    }

    public static void setLanguage(boolean isKorean) {
        korean = isKorean;
    }

    public static boolean isKoreaLanguage() {
        // An explicit setLanguage wins; otherwise Korean holds only when the default locale's
        // language is ko.
        return korean != null ? korean : "ko".equals(Locale.getDefault().getLanguage());
    }

    public static void setLogEnable(boolean enable) {
        RpLog.setDebugEnabled(enable);
    }

    /** To be called from the starting activity's onActivityResult; true when the result was RpClient's. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Operation operation = pendingOperation;
        // Another request code, or a result arriving with no operation pending, returns false and
        // is left to the caller. That includes the completion-status operation, which is started
        // with REQUEST_CODE_FIDO + 1.
        if (requestCode != REQUEST_CODE_FIDO || operation == null) {
            return false;
        }
        // Cleared before setResult, so an operation registered while this result is handled is not
        // wiped afterwards.
        pendingOperation = null;
        operation.setResult(requestCode, resultCode, data);
        return true;
    }

    private static Context context(Activity activity) {
        // Fills appContext from the activity when initialize was skipped.
        if (appContext == null && activity != null) {
            appContext = activity.getApplicationContext();
        }
        return appContext;
    }

    private static OIDCError networkError(RpNetworkError error) {
        // A null error still yields a network-error status, just with no message.
        return new OIDCError(AuthenticatorStatus.NETWORK_ERROR.getCode(), error == null ? null : error.getMessage());
    }

    /** A server call's callback: network errors and any status but the expected one are handed to fail. */
    private abstract static class Reply implements ResultCallback {
        /**
         * The one HTTP status counted as success: 200 for prepare, authorize and UAF request, 302
         * for the UAF response.
         */
        private final int expected;
        private final Consumer<OIDCError> fail;

        Reply(int expected, Consumer<OIDCError> fail) {
            this.expected = expected;
            this.fail = fail;
        }

        abstract void ok(RpNetworkResponse response);

        @Override
        public void onFailure(RpNetworkError error) {
            fail.accept(networkError(error));
        }

        @Override
        public void onResponse(RpNetworkResponse response) {
            // Any other code, other 2xx codes included, fails with the status as the error code
            // and the body as the message.
            if (response.code != expected) {
                fail.accept(new OIDCError(response.code, response.response));
                return;
            }
            ok(response);
        }
    }

    public static void requestAuthenticatorList(PrepareRequestBuilder builder, final RpInterface.RpPrepareResultCallback callback) {
        // A null prepare path requests the host itself. client_id and target_id are added only
        // when set, while the other three parameters are always sent.
        Uri.Builder uri = Uri.parse(RpUrl.HOST_NAME + (builder.getPreparePath() == null ? "" : builder.getPreparePath())).buildUpon();
        if (rpClientId != null) {
            uri.appendQueryParameter("client_id", rpClientId);
        }
        if (builder.getTargetId() != null) {
            uri.appendQueryParameter("target_id", builder.getTargetId());
        }
        uri.appendQueryParameter("application_type", builder.getApplicationType().name());
        // The flag goes out as true or false; application_type is the enum's name.
        uri.appendQueryParameter("only_provider", String.valueOf(builder.isOnlyProviderAuthenticator()));
        uri.appendQueryParameter("device_id", DeviceInfo.getDeviceInfo().getDeviceID());
        ServerConnection.getInstance().get(uri.build().toString(), "prepare", new Reply(200, callback::onFailure) {
            @Override
            void ok(RpNetworkResponse response) {
                Map map = new Gson().fromJson(response.response, Map.class);
                AuthenticatorResult result = new AuthenticatorResult(map);
                // The duplication flag is stored only when the response has the key and a context
                // exists; otherwise the stored value stays as it was.
                if (appContext != null && result.get("enable_fido_duplication") != null) {
                    PrefStore.getInstance(appContext).setDuplicationEnabled(result.isEnableFidoDuplication());
                }
                callback.onResponse(result);
            }
        });
    }

    public static void requestFidoProcessByProvider(final Activity activity, Request.FIDO_TYPE type, AuthRequestBuilder builder,
                                                    final RpInterface.RpFidoResultCallback callback) {
        // The builder's parameters come first in order. op, client_id and device_id are then put
        // over any same-named entries, and amrs are joined by spaces, so [fpt, pin] becomes fpt
        // pin.
        Map<String, Object> body = new LinkedHashMap<>(builder.toParams());
        body.put("op", type.getOp());
        body.put("client_id", rpClientId);
        body.put("device_id", DeviceInfo.getDeviceInfo().getDeviceID());
        if (builder.getAmrInfo() != null && builder.getAmrInfo().getAmrs() != null) {
            body.put("amr", TextUtils.join(" ", builder.getAmrInfo().getAmrs()));
        }
        ServerConnection.getInstance().post(RpUrl.HOST_NAME + "/fido/v1/authorize", ServerConnection.getJsonAcceptHeaders(),
                new Gson().toJson(body), "authorize", new Reply(200, callback::onFailure) {
                    @Override
                    void ok(RpNetworkResponse response) {
                        FidoAuthorizeData data = new FidoAuthorizeData(response.response);
                        // This path always asks for the completion status to be sent once the
                        // server accepts the response.
                        requestFido(activity, data.getAmrType(), data.getAppId(), data, true, callback);
                    }
                });
    }

    /**
     * Runs the server's UAF request for the authorize data with the first authenticator of amr
     * ("fpt pin": fingerprint, passcode as the fallback the user may switch to).
     */
    public static void requestFido(final Activity activity, String amr, final String appId, final FidoAuthorizeData data,
                                   final boolean sendCompletionStatus, final RpInterface.RpFidoResultCallback callback) {
        // Called only to fill appContext when initialize did not.
        context(activity);
        // The authenticator comes from data.popArm; pin in any case maps to PIN, and anything
        // else, null included, to FPT.
        final FidoType fidoType = toFidoType(data.popArm());
        // Null when checkNextAmr reports no further entry. The operation is given this next type
        // alongside the current one.
        final FidoType nextFidoType = data.checkNextAmr() ? toFidoType(data.getNextArm(0)) : null;
        final String userName = data.getUserName();

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("op", data.getOp());
        body.put("app_id", appId);
        body.put("transaction_id", data.getTransactionId());
        body.put("username", userName);
        // Sent as the lowercase enum name, fpt or pin.
        body.put("amr", fidoType.name().toLowerCase(Locale.ROOT));
        body.put("client_id", rpClientId);
        body.put("device_id", DeviceInfo.getDeviceInfo().getDeviceID());
        ServerConnection.getInstance().post(RpUrl.HOST_NAME + "/fido/v1/uaf/request", ServerConnection.getJsonAcceptHeaders(),
                new Gson().toJson(body), "uafRequest", new Reply(200, callback::onFailure) {
                    @Override
                    void ok(RpNetworkResponse response) {
                        Map map = new Gson().fromJson(response.response, Map.class);
                        // A transaction id in the reply replaces the stored one, so
                        // sendUafResponse posts under the id the server issued last.
                        if (map.get("transaction_id") != null) {
                            data.setTransactionId(String.valueOf(map.get("transaction_id")));
                        }
                        UAFMessage message = new UAFMessage();
                        // The uafRequest value is wrapped in a UAFMessage and serialised to JSON
                        // for the client operation; a missing value becomes the text null.
                        message.setUafProtocolMessage(String.valueOf(map.get("uafRequest")));
                        runUafOperation(activity, new Gson().toJson(message), fidoType, nextFidoType, userName,
                                appId, data, sendCompletionStatus, callback);
                    }
                });
    }

    private static void runUafOperation(final Activity activity, String uafMessage, FidoType fidoType, FidoType nextFidoType,
                                        String userName, final String appId, final FidoAuthorizeData data,
                                        final boolean sendCompletionStatus, final RpInterface.RpFidoResultCallback callback) {
        FidoTypeOperation operation = OperationFactory.createFidoType(activity, uafMessage, "{}", new OperationCallback() {
            @Override
            public void onComplete(String message) {
                sendUafResponse(activity, message, data, sendCompletionStatus, callback);
            }

            @Override
            public void onError(int errorCode) {
                // A user cancel with another amr entry left restarts at the UAF request step with
                // the same data, so the server issues a fresh request. Any other error, or a
                // cancel with nothing left, ends the process with that status and its message.
                if (errorCode == AuthenticatorStatus.USER_CANCELLED.getCode() && data.checkNextAmr()) {
                    requestFido(activity, data.getNextArm(0), appId, data, sendCompletionStatus, callback);
                    return;
                }
                callback.onFailure(new OIDCError(errorCode, AuthenticatorStatus.getMessage(errorCode)));
            }
        }, true).setFidoType(fidoType).setNextFidoType(nextFidoType).setUserName(userName);
        // Registered before execute so the activity result finds it however soon it arrives.
        pendingOperation = operation;
        // A false execute means the client could not be started: the slot is cleared and the
        // caller gets CAN_NOT_BE_USED_FIDO.
        if (!operation.setRequestCode(REQUEST_CODE_FIDO).execute()) {
            pendingOperation = null;
            callback.onFailure(new OIDCError(AuthenticatorStatus.CAN_NOT_BE_USED_FIDO));
        }
    }

    private static void sendUafResponse(final Activity activity, final String uafResponse, FidoAuthorizeData data,
                                        final boolean sendCompletionStatus, final RpInterface.RpFidoResultCallback callback) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("op", data.getOp());
        body.put("transaction_id", data.getTransactionId());
        body.put("uafResponse", uafResponse);
        ServerConnection.getInstance().post(RpUrl.HOST_NAME + "/fido/v1/uaf/response", ServerConnection.getJsonAcceptHeaders(),
                new Gson().toJson(body), "uafResponse", new Reply(302, callback::onFailure) {
                    @Override
                    void ok(RpNetworkResponse response) {
                        // Once the server has accepted the response, status 1200 goes to the FIDO
                        // client through a separate operation under the next request code. That
                        // operation is not registered as pending, so onActivityResult ignores its
                        // result.
                        if (sendCompletionStatus && uafResponse != null) {
                            OperationFactory.createResponseCode(activity, uafResponse, SERVER_OK, true)
                                    .setRequestCode(REQUEST_CODE_FIDO + 1).execute();
                        }
                        // The result is built from the text of the 302 reply.
                        callback.onResponse(new FidoResult(response.response));
                    }
                });
    }

    private static FidoType toFidoType(String amr) {
        // Case-insensitive: pin and PIN give PIN; null or any other text gives FPT.
        return "pin".equalsIgnoreCase(amr) ? FidoType.PIN : FidoType.FPT;
    }

}
