/*
 * Sends encrypted POST calls through a Volley queue and hands each outcome to an ApiCallback as a
 * code plus a JSON body, with "000" meaning success. request checks the license flags,
 * connectivity and url. It runs deviceCert.m first whenever the stored cert status is not
 * complete, then encrypts the params into one form field and queues the call. The reply or network
 * error passes through handleResponse, which decrypts, logs, checks a 30-minute session window and
 * parses code and msg. A 901 at that stage starts a new deviceCert.m call and then a retry through
 * requestApi.
 */
package com.tms.sdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.tms.sdk.api.request.DeviceCertRequest;
import com.tms.sdk.data.ContextValidator;
import com.tms.sdk.model.LogEntry;
import com.tms.sdk.popup.AppPrefs;
import com.tms.sdk.popup.JsonPrefs;
import com.tms.sdk.popup.Logger;
import com.tms.sdk.popup.NetworkUtils;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.popup.StringUtils;
import com.tms.sdk.popup.TimeUtils;
import com.tms.sdk.security.Decryptor;
import com.tms.sdk.security.Encryptor;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

public class ApiClient {

    private static ApiClient instance;

    private JsonPrefs preferences;
    private ContextValidator logStore;
    private Context appContext;
    /**
     * Log record and flag for the reply being handled; each listener copies its own call's record
     * and flag here right before handleResponse reads them.
     */
    private LogEntry logRecord;
    private Boolean logEnabled = false;
    private String deviceCertStatus;
    /**
     * Encrypted payload and send time of the last call that passed the duplicate check; empty text
     * or 0 means nothing was sent yet, which isDuplicatedRequest treats as no duplicate.
     */
    private long lastRequestTime;
    private String lastRequestParams;

    private final HttpQueueHolder httpQueue;

    private ApiClient(final Context appContext) {
        // Keeps the application context when one exists, so the shared instance does not hold on
        // to the caller's own context.
        this.appContext = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        this.preferences = new JsonPrefs(appContext);
        this.logRecord = new LogEntry();
        this.logStore = ContextValidator.getInstance(this.appContext);
        httpQueue = HttpQueueHolder.getInstance();
        lastRequestParams = "";
        lastRequestTime = 0;
    }

    /**
     * The context only matters on the first call; after that the same instance is returned
     * whatever context is passed.
     */
    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    public JsonPrefs getPreferences() {
        return this.preferences;
    }

    public ContextValidator getLogStore() {
        return this.logStore;
    }

    /**
     * Plain-text replies pass through unchanged; otherwise the body is decrypted with the key
     * chosen by url. If decryption throws or yields null, the original text is returned, and
     * handleResponse then tries to parse it as is.
     */
    private String decryptResponse(String url, String response) throws Exception {
        try {
            if (StringUtils.isPlainText(response)) {
                return response;
            }
            String decryptedResult = Decryptor.decrypt(response, this.getEncKey(url));
            if (decryptedResult != null) {
                response = decryptedResult;
            }
        } catch (Exception ex) {
        }
        return response;
    }

    /**
     * deviceCert.m uses the device-cert key from SdkSettings; every other url uses the stored
     * decrypted key that encryptParams also requires.
     */
    private String getEncKey(String url) {
        if (this.isDeviceCertRequest(url)) {
            return SdkSettings.getDeviceCertEncKey();
        } else {
            return SdkSettings.getDecryptedEncKey(appContext);
        }
    }

    private boolean isDeviceCertRequest(String url) {
        boolean isDeviceCert = false;
        // A substring match, so any url that contains deviceCert.m counts, including one with a
        // path prefix.
        if (url.indexOf("deviceCert.m") > -1) {
            isDeviceCert = true;
        }
        return isDeviceCert;
    }

    /**
     * deviceCert.m params are encrypted once with the device-cert key. Other calls are encrypted
     * twice with the stored key: first the params alone, then an envelope {"id": appUserId,
     * "data": encrypted params}. A missing appUserId or key throws 901, which request reports to
     * the delegate without starting a new cert.
     */
    private String encryptParams(String url, String plainText) throws Exception {
        String encryptedParam;

        if (this.isDeviceCertRequest(url)) {
            encryptedParam = Encryptor.encrypt(plainText, SdkSettings.getDeviceCertEncKey());

        } else {
            JSONObject json = new JSONObject();

            String appUserId = SdkSettings.getAppUserId(appContext);
            String encKey = SdkSettings.getDecryptedEncKey(appContext);

            if (StringUtils.isAnyEmpty(new String[]{appUserId, encKey})) {
                throw new ApiException("901", "appUserId or encKey is null, have to call deviceCert before");
            }

            json.put("id", appUserId);
            json.put("data", Encryptor.encrypt(plainText, encKey));
            encryptedParam = Encryptor.encrypt(json.toString(), encKey);
        }
        return encryptedParam;
    }

    /**
     * True only when the payload equals the last one sent and no more than the configured interval
     * has passed. Example: with a 1000 ms setting, the same payload 400 ms after the last send
     * gives 400 <= 1000, so the call is dropped; at 1200 ms it goes through.
     */
    private boolean isDuplicatedRequest(String requestParams) {
        long now;
        long interval;
        long minimumInterval;

        if (TextUtils.isEmpty(lastRequestParams)) {
            return false;
        }
        if (lastRequestTime == 0) {
            return false;
        }
        if (!lastRequestParams.equals(requestParams)) {
            return false;
        }

        now = System.currentTimeMillis();
        interval = now - lastRequestTime;

        minimumInterval = SdkSettings.getNetworkDuplicateRequestInterval(appContext);

        if (interval > minimumInterval) {
            return false;
        } else {
            Logger.error("DuplicatedRequest is prevented. interval: " + interval + ". preventDuplicatedRequestMinimumInterval: " + minimumInterval);
        }

        return true;
    }


    /**
     * Every failure before requestQueue.add becomes a {code, msg} body for delegate, with 902 for
     * any exception that is not an ApiException. A blocked duplicate returns without calling
     * delegate at all.
     */
    public synchronized void request(final String url, final String serverUrl, final JSONObject params, RequestQueue requestQueue, final ApiCallback delegate) throws Exception {

        Logger.info("API:request=" + url);

        try {
            // An expired license or an SDK lock rejects every url with 907.
            if ("E".equals(SdkSettings.getLicenseFlag(appContext)) || "Y".equals(SdkSettings.getSdkLockFlag(appContext))) {
                throw new ApiException("907", "SDK License Expired");
            } else if ("P".equals(SdkSettings.getLicenseFlag(appContext))) {
                // 라이센스가 보류상태일때는 1일에 한번 라이센스 체크(deviceCert.m)를 할 수 있다.
                String yesterday = AppPrefs.getString(appContext, "license_yesterday");
                // Pending license: only deviceCert.m may pass, and only when the saved day is
                // before today; the day is saved when it passes. If isBeforeDay throws,
                // canCheckToday stays false and the call gets 906.
                String today = TimeUtils.getDate();
                boolean canCheckToday = false;
                try {
                    canCheckToday = TimeUtils.isBeforeDay(yesterday, today);
                } catch (Exception ex) {}

                if ("deviceCert.m".equals(url) && canCheckToday) {
                    // deviceCert.m Check
                    AppPrefs.putString(appContext, "license_yesterday", today);
                } else {
                    // 라이센스가 보류상태
                    throw new ApiException("906", "SDK License Pending");
                }
            }

            // collectLog.m calls are never recorded as API log entries.
            final boolean callLogEnabled = "collectLog.m".equals(url) ? false : true;
            final LogEntry callLogRecord = new LogEntry();

            if (callLogEnabled && !TextUtils.isEmpty(url) && params != null) {
                callLogRecord.date = TimeUtils.getDate();
                callLogRecord.time = TimeUtils.getTime();
                callLogRecord.logType = "A";
                // Drops the last two characters, so "deviceCert.m" is logged as "deviceCert".
                callLogRecord.api = url.substring(0, url.length() - 2);
                callLogRecord.param = params.toString();
            }

            // Connectivity is checked before the url, so with no network a null url is reported as
            // 902, not 904.
            if (!NetworkUtils.isWifiConnected(appContext) && !NetworkUtils.isMobileConnected(appContext)) {
                throw new ApiException("902", "network not available");
            }

            if (url == null || "".equals(url)) {
                throw new ApiException("904", "url is null");
            }

            // Calling deviceCert.m API
            Logger.debug(" SERVER_URL + url = " + serverUrl + url);

            deviceCertStatus = SdkSettings.getDeviceCertStatus(appContext);

            // Any url other than deviceCert.m and collectLog.m waits for a completed cert. The
            // status becomes progress and the cert runs. On "000" the same call is sent again
            // through requestApi, which uses the configured server URL and shared queue rather
            // than the serverUrl and requestQueue given here. On cert failure delegate gets the
            // cert's code and body.
            if (!"deviceCert.m".equals(url)
                    && !"collectLog.m".equals(url)
                    && !"devicecert_complete".equals(deviceCertStatus)) {
                Logger.debug(" DeviceCert Status -> " + deviceCertStatus);

                SdkSettings.setDeviceCertStatus(appContext, "devicecert_progress");

                new DeviceCertRequest(appContext).requestDeviceCert(new ApiCallback() {
                    @Override
                    public void onResult(String code, JSONObject json) {
                        try {
                            if ("000".equals(code)) {
                                SdkSettings.setDeviceCertStatus(appContext, "devicecert_complete");

                                requestApi(url, params, delegate);
                            } else {
                                SdkSettings.setDeviceCertStatus(appContext, "devicecert_fail");
                                if (delegate != null) {
                                    delegate.onResult(code, json);
                                }
                            }

                        } catch (Exception ex) {
                            Logger.error(ex.getMessage());
                        }
                    }
                });

                // The original call is not queued now; the cert callback is its only way forward.
                return;
            }

            // Checked after the cert step, so null params still trigger deviceCert.m first and
            // then fail with 905 on the retry.
            if (params == null || "".equals(params.toString())) {
                throw new ApiException("905", "params are null");
            }

            Logger.debug(" params(json) = " + params.toString());

            final String encryptedParam = encryptParams(url, params.toString());

            Logger.debug(" encryptedParam:" + encryptedParam);

            if (SdkSettings.isNetworkDuplicateRequestEnabled(appContext)) {
                // Prevent duplicate request

                if (this.isDuplicatedRequest(encryptedParam)) {
                    return;
                }

                // Updated only for calls that pass, so the window is measured from the last call
                // actually queued.
                lastRequestParams = encryptedParam;
                lastRequestTime = System.currentTimeMillis();
            }

            Request<String> requestObj;
            // Volley delivers both listeners on the main thread; each copies this call's log
            // record and flag into the shared fields before handleResponse reads them.
            requestObj = new StringRequest(Request.Method.POST, serverUrl + url, new Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    logRecord = callLogRecord;
                    logEnabled = callLogEnabled;
                    handleResponse(url, result, params, delegate);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // A network failure becomes a {"code":"902","msg":...} body pushed through
                    // handleResponse like a server reply, so it is also logged and goes through
                    // the session check.
                    try {
                        JSONObject json = new JSONObject();
                        json.put("code", "902");
                        json.put("msg", describeVolleyError(error));
                        logRecord = callLogRecord;
                        logEnabled = callLogEnabled;
                        handleResponse(url, json.toString(), params, delegate);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // The server receives one form field "d" holding the encrypted payload.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("d", encryptedParam);
                    Logger.debug(" params(map):" + map.toString());
                    return map;
                }
            };

            // No response caching; timeout, retry count and backoff multiplier all come from
            // SdkSettings.
            requestObj.setShouldCache(false);
            requestObj.setRetryPolicy(new DefaultRetryPolicy(SdkSettings.getNetworkTimeout(appContext), SdkSettings.getNetworkRetryCount(appContext), SdkSettings.getNetworkBackoffMultiplier(appContext)));

            requestQueue.add(requestObj);

        } catch (Exception e) {
            // Error

            String errorCode = "902";
            String errorMsg;

            // An ApiException keeps its own code and message; anything else reports 902 with the
            // exception's message.
            if (e instanceof ApiException) {
                ApiException ex = ApiException.class.cast(e);
                errorCode = ex.getCode();
            }

            if (e instanceof ApiException) {
                ApiException ex = ApiException.class.cast(e);
                errorMsg = ex.getMsg();
            } else {
                errorMsg = e.getMessage();
            }

            JSONObject result = new JSONObject();
            result.put("code", errorCode);
            result.put("msg", errorMsg);
            Logger.error(errorMsg);

            if (delegate != null) {
                delegate.onResult(errorCode, result);
            }
        }
    }

    /**
     * Returns true only once a "000" result has been handed on. Empty input gives 903. A stale
     * session or a server code 901 restarts deviceCert.m and retries. Other ApiException codes go
     * to delegate with the parsed body or a built one. Other exceptions report the code if it was
     * already read, else 902.
     */
    private boolean handleResponse(final String url, String result, JSONObject params, ApiCallback delegate) {

        JSONObject json = null;

        String code = null;
        String msg;

        long diffTime = 0;
        long lastApiTime = 0;

        try {
            if (result == null || "".equals(result)) {
                throw new ApiException("903", "not response");
            }
            Logger.debug(" result:" + result);

            String utf8String = decryptResponse(url, result);
            Logger.debug(" result decrypted String:" + utf8String);

            // The record gets the decrypted result but is saved only when the api_log_flag
            // preference is "Y".
            if (logEnabled) {
                logRecord.result = utf8String;
                if ("Y".equals(AppPrefs.getString(appContext, "api_log_flag"))) {
                    logStore.insertLog(logRecord);
                }
            }

            // Check session expiry
            long now = System.currentTimeMillis();

            // deviceCert.m skips the session check. For other urls, a last call more than
            // 1,800,000 ms ago expires the session: last at 10:00:00 and now 10:31:00 gives
            // 1,860,000 ms, so 901. A stored time that does not parse throws NumberFormatException
            // and ends as 902.
            if (url.indexOf("deviceCert.m") < 0) {

                lastApiTime = Long.parseLong(preferences.getString("pref_last_api_time"));
                diffTime = now - lastApiTime;
                Logger.info(" diffTime:" + diffTime);

                // session expires after 30 minutes
                if (lastApiTime + 1800000L < now) {
                    throw new ApiException("901", "expired session");
                }
            }

            // Written after the session check and before parsing, so any reply that gets this far
            // refreshes the session time, even a non-000 one.
            preferences.putString("pref_last_api_time", "" + now);

            // json is assigned before code and msg are read. If "code" is missing, delegate gets
            // 902 with this body; if only "msg" is missing, delegate gets whatever code was read,
            // with this body.
            json = new JSONObject(utf8String);

            code = json.getString("code");
            msg = json.getString("msg");

            if (!"000".equals(code)) {
                throw new ApiException(code, msg);
            }

            Logger.info("API:success");

            if (delegate != null) {
                delegate.onResult(code, json);
            }

            return true;

        } catch (Exception e) {

            String errorMsg = e.getMessage();

            Logger.error(errorMsg);

            if (e instanceof ApiException) {
                // If not authenticated, re-request deviceCert.m and re-request target api.m
                ApiException ex = ApiException.class.cast(e);
                // Status becomes pending and deviceCert.m runs; on "000" the call is retried
                // through requestApi with the configured server URL. A retry that fails with 901
                // again repeats this cycle.
                if ("901".equals(ex.getCode())) {
                    SdkSettings.setDeviceCertStatus(appContext, "devicecert_pending");
                    DeviceCertRequest api = new DeviceCertRequest(appContext);
                    api.requestDeviceCert(new ApiCallback() {
                        @Override
                        public void onResult(String code, JSONObject json) {
                            try {
                                if ("000".equals(code)) {
                                    SdkSettings.setDeviceCertStatus(appContext, "devicecert_complete");

                                    // If the cert returns anything other than "000", the delegate
                                    // receives the cert's result.
                                    requestApi(url, params, delegate);
                                } else if (delegate != null) {
                                    delegate.onResult(code, json);
                                }
                            } catch (Exception ex) {
                                Logger.error(ex.getMessage());
                            }
                        }
                    });
                } else if (delegate != null) {
                    // When the failure happened before the body was parsed, a body is built from
                    // the error code and message.
                    delegate.onResult(ex.getCode(), json != null ? json : errorBody(ex.getCode(), ex.getMsg()));
                }

            } else {
                if (delegate != null) {
                    String errorCode = code != null ? code : "902";
                    delegate.onResult(errorCode, json != null ? json : errorBody(errorCode, errorMsg));
                }
            }
        }

        return false;
    }

    /**
     * Builds the {code, msg} body used when no server body was parsed; a failed put leaves it
     * partly filled.
     */
    private JSONObject errorBody(String code, String msg) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
            body.put("msg", msg);
        } catch (Exception ignored) {
        }
        return body;
    }

    /**
     * Sends through the configured server URL and the shared queue from HttpQueueHolder; both cert
     * retry paths come back through here.
     */
    synchronized public void requestApi(final String url, final JSONObject params, final ApiCallback delegate) throws Exception {
        request(url, SdkSettings.getServerUrl(appContext), params, httpQueue.getQueue(), delegate);
    }

    /**
     * The first value present wins: err.networkResponse, then the cause, then the error's own text.
     */
    public String describeVolleyError(VolleyError err) {

        String errorMsg;

        if (err.networkResponse != null) {
            // For example, a 404 reply gives "[http] status code(404)".
            errorMsg = "[http] status code(" + err.networkResponse.statusCode + ")";
        } else {
            if (err.getCause() != null) {
                errorMsg = "[volley] " + err.getCause().toString();
            } else if (err.toString() != null) {
                errorMsg = "[volley] " + err.toString();
            } else {
                errorMsg = "[volley] undefined error";
            }
        }

        return errorMsg;
    }

    /**
     * code is "000" only on success.
     */
    public interface ApiCallback {
        void onResult(String code, JSONObject json);
    }

}
