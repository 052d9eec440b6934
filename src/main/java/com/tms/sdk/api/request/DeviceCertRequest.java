/*
 * Registers the device with the server through "deviceCert.m" and applies the reply to local
 * settings. requestDeviceCertWithData clears launcher badges and user data when needed and makes
 * sure a UUID exists. When no push token is stored and Firebase is available, it runs FcmTokenTask
 * and sends the request only from that task's callback. A "000" reply marks the device cert
 * complete and runs applyDeviceCertResult, which stores ids, keys and flags, may stop MQTTService,
 * restarts pending read and click uploads, and may send the daily log. The caller's callback
 * receives every reply, whatever its errCode.
 */
package com.tms.sdk.api.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tms.sdk.TmsManager;
import com.tms.sdk.core.ApiClient;
import com.tms.sdk.popup.AppPrefs;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.popup.Logger;
import com.tms.sdk.popup.NetworkUtils;
import com.tms.sdk.popup.StringUtils;
import com.tms.sdk.popup.TimeUtils;
import com.tms.sdk.push.FcmTokenTask;
import com.tms.sdk.push.RichClickBridge;
import com.tms.sdk.push.mqtt.MQTTService;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceCert API 요청 빌더.
 */
public class DeviceCertRequest extends FacetUtils {

    public DeviceCertRequest(Context context) {
        super(context);
    }

    /** DeviceCert 응답 파라미터를 로컬에 적용한다. */
    @SuppressLint("DefaultLocale")
    private boolean applyDeviceCertResult(JSONObject body) {
        // Returns true only when every step finished. A missing required key, such as
        // "collectApiLogFlag", makes getString throw, so the outer catch logs it and returns
        // false. Anything stored before that key stays stored. The callers in this file ignore the
        // return value.
        try {
            SdkSettings.setAppUserId(context, body.getString("appUserId"));
            SdkSettings.saveEncryptedKey(context, body.getString("encKey"));

            // license 처리: E 또는 P 이면 MQTTService 중지
            if (body.has("license")) {
                SdkSettings.setLicenseFlag(context, body.getString("license"));
                // Either "E" or "P" stops MQTTService, and any other value leaves it alone;
                // nothing in this method starts the service.
                if ("E".equals(SdkSettings.getLicenseFlag(context))
                        || "P".equals(SdkSettings.getLicenseFlag(context))) {
                    Intent intent = new Intent(context, MQTTService.class);
                    context.stopService(intent);
                }
            }

            // sdkHaltFlag 처리: Y -> stop MQTTService
            if (body.has("sdkHalt")) {
                SdkSettings.setSdkLockFlag(context, body.getString("sdkHalt"));
                if ("Y".equals(SdkSettings.getSdkLockFlag(context))) {
                    Intent intent = new Intent(context, MQTTService.class);
                    context.stopService(intent);
                }
            }

            // api_log_flag, private_log_flag 처리
            AppPrefs.putString(context, "api_log_flag", body.getString("collectApiLogFlag"));
            AppPrefs.putString(context, "private_log_flag", body.getString("collectPrivateLogFlag"));

            // 사용자가 로그인한 상태를 기억한다.
            if (!StringUtils.isEmpty(SdkSettings.getCustId(context))) {
                // logined_cust_id is the value that requestDeviceCertWithData and
                // LoginRequest.login compare against to detect a user change. With an empty
                // custId, the previously remembered id is kept.
                AppPrefs.putString(context, "logined_cust_id", SdkSettings.getCustId(context));
            }

            // All three flags are read before any is written, so a missing one throws before
            // noti_flag, mkt_flag or night_flag change.
            String notiFlag = body.getString("notiFlag");
            String mktFlag = body.getString("mktFlag");
            String nightFlag = body.getString("nightFlag");

            AppPrefs.putString(context, "noti_flag", notiFlag);
            AppPrefs.putString(context, "mkt_flag", mktFlag);
            AppPrefs.putString(context, "night_flag", nightFlag);

            // 읽지 못한 readMsg 재시도 인텐트 실행
            JSONArray readArray = SdkSettings.getReadList(context);
            // The stored read list holds reads that ReadMsgRequest failed to send; the broadcast
            // asks ReadMsgResendScheduler to retry them now that the device is registered.
            if (readArray != null && readArray.length() > 0) {
                Intent resendIntent = new Intent(context, ReadMsgResendScheduler.class);
                resendIntent.setAction("ACTION_RESEND_START_FROM_DEVICECERT");
                context.sendBroadcast(resendIntent);
            }

            // 저장된 click 목록이 있으면 전송하고, 성공 시 목록을 비운다.
            JSONArray clickArray = SdkSettings.getJsonArrayPref(context, "click_list");
            if (clickArray.length() > 0) {
                ClickListRequest clickListRequest = new ClickListRequest(context);
                clickListRequest.sendClickList(clickArray, new ApiClient.ApiCallback() {
                    @Override
                    public void onResult(String errCode, JSONObject body) {
                        if ("000".equals(errCode)) {
                            // Sent clicks are removed only on "000"; on any other code they stay
                            // stored and are sent again on the next successful device cert.
                            RichClickBridge.removeSentClicks(context, clickArray);
                        }
                    }
                });
            } else {
                Logger.debug("clickArray is null");
            }

            // mqtt 설정이 Y 일 경우만 private 설정
            if ("Y".equals(SdkSettings.getMqttFlag(context))) {
                // privateFlag is read only when the MQTT flag is "Y"; if the key is missing, the
                // method ends in the outer catch and returns false.
                String privateFlag = body.getString("privateFlag");
                AppPrefs.putString(context, "private_flag", privateFlag);

                if ("Y".equals(privateFlag)) {
                    String privateType = body.getString("privateProtocol");
                    // Example: type "T" gives "t" + "cp" = "tcp", and "S" gives "s" + "sl" =
                    // "ssl". Any other type leaves this empty, which never equals a parsed URI
                    // scheme.
                    String privateProtocol = "";
                    try {
                        URI privateUri = new URI(SdkSettings.getMqttServerUrl(context));
                        if ("T".equals(privateType)) {
                            privateProtocol = privateType.toLowerCase() + "cp";
                        } else if ("S".equals(privateType)) {
                            privateProtocol = privateType.toLowerCase() + "sl";
                        }
                        // If the configured MQTT server URL already uses the matching scheme, the
                        // service keeps running. Otherwise the type is still stored and the
                        // service is stopped.
                        if (privateProtocol.equals(privateUri.getScheme())) {
                            AppPrefs.putString(context, "private_protocol", privateType);
                        } else {
                            AppPrefs.putString(context, "private_protocol", privateType);
                            Intent intent = new Intent(context, MQTTService.class);
                            context.stopService(intent);
                        }
                    } catch (NullPointerException e) {
                        // new URI throws NullPointerException when the server URL is null; in that
                        // case only the type is stored and the service is left running.
                        AppPrefs.putString(context, "private_protocol", privateType);
                    }
                } else {
                    try {
                        // A privateFlag other than "Y" stops the service, and any failure to stop
                        // it is ignored.
                        Intent intent = new Intent(context, MQTTService.class);
                        context.stopService(intent);
                    } catch (Exception e) {
                    }
                }
            }

            // Both flags are read back from the prefs written above. Example: api "N" and private
            // "Y" still calls sendOneDayLog; only when both are "N" is it skipped.
            boolean offApiLog = "N".equals(AppPrefs.getString(context, "api_log_flag"));
            boolean offPrivateLog = "N".equals(AppPrefs.getString(context, "private_log_flag"));
            if (!(offApiLog && offPrivateLog)) {
                sendOneDayLog();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /** 하루 1회 로그 전송 */
    private void sendOneDayLog() {
        // The "yesterday" pref holds the date used for the daily log and is compared with today's
        // date.
        String yesterday = AppPrefs.getString(context, "yesterday");
        String today = TimeUtils.getToday();

        boolean isDiff = false;
        // Any exception from the comparison, such as an unparsable stored date, is treated as the
        // same day.
        try {
            isDiff = TimeUtils.isDifferentDay(yesterday, today);
        } catch (Exception e) {
        }

        if (isDiff) {
            // A day change sets the flag to "N", and the check below then skips sending during
            // this call.
            AppPrefs.putString(context, "oneday_log", "N");
        }

        String oneDayFlag = AppPrefs.getString(context, "oneday_log");

        // Any value other than "N" sends the log; an empty stored date is first replaced with
        // today and saved.
        if (!("N".equals(oneDayFlag))) {
            if (yesterday.equals("")) {
                yesterday = TimeUtils.getToday();
                AppPrefs.putString(context, "yesterday", yesterday);
            }
            RequestValidator lastAppVerRequest = new RequestValidator(context);
            // No callback is passed, so the outcome of the daily log is not observed here.
            lastAppVerRequest.sendDailyLog(yesterday, null);
        }
    }

    /**
     * Fills the body from stored settings, with fixed values for os ("A") and sessCnt ("1").
     * userData is nested as an object only when it is non-null. On JSONException this returns
     * null, and that null is what requestApi then receives as the body.
     */
    public JSONObject buildDeviceCertBody(JSONObject userData) {
        try {
            JSONObject body = new JSONObject();
            body.put("appKey", SdkSettings.getAppKey(context));
            body.put("uuid", SdkSettings.getUuid(context));
            body.put("pushToken", SdkSettings.getRegistrationId(context));
            body.put("appVer", NetworkUtils.getAppVersion(context));
            body.put("custId", SdkSettings.getCustId(context));
            body.put("sdkVer", "3.9.33");
            body.put("os", "A");
            body.put("osVer", NetworkUtils.getOsVersion());
            body.put("device", NetworkUtils.getDeviceModel());
            body.put("sessCnt", "1");
            body.put("naCode", NetworkUtils.getCountryCode(context));
            body.put("langCode", NetworkUtils.getLanguageCode(context));

            // userData가 있으면 첨부
            if (userData != null) {
                body.put("userData", userData);
            }
            return body;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 디바이스 등록 요청 (deviceCert.m) */
    public void requestDeviceCert(final ApiClient.ApiCallback callback) {
        // Same flow as requestDeviceCertWithData, but without userData.
        requestDeviceCertWithData(null, callback);
    }

    /** userData 첨부 디바이스 등록 요청 */
    public void requestDeviceCertWithData(final JSONObject userData,
                                          final ApiClient.ApiCallback callback) {
        // DeviceCert 호출 전에 Launcher Badge 제거 브로드캐스트 호출
        if(SdkSettings.isLauncherBadgeEnabled(context) && SdkSettings.isLauncherBadgeAutoClearEnabled(context)){
            // The badge is cleared only when both the badge setting and auto-clear are enabled,
            // and this happens before the request is sent.
            TmsManager.getInstance(context).sendBadgeBroadcast(false);
        }

        // UserId가 변경된 경우 메시지 객체 초기화
        if (!SdkSettings.getCustId(context).equals(AppPrefs.getString(context, "logined_cust_id"))) {
            // The current custId differs from the one remembered after the last successful device
            // cert or login, so user data is cleared before registering.
            Logger.debug("DeviceCert:new user");
            manager.clearUserData();
        }

        // This must run before buildDeviceCertBody, because the body reads the uuid from settings.
        boolean isCreated = NetworkUtils.ensureUuid(context);
        Logger.debug("Device Cert request get UUID : " + (isCreated ? "Created" : "Exists"));

        String registrationId = SdkSettings.getRegistrationId(context);
        Logger.debug("token: " + registrationId);

        // 토큰이 없고 Firebase를 사용할 수 있으면 토큰을 먼저 요청한 뒤 등록한다.
        if ((TextUtils.isEmpty(registrationId) || "noToken".equals(registrationId))
                && SdkSettings.isFirebaseAvailable()) {
            // "noToken" counts as having no token. The request is sent from this callback whether
            // isSuccess is true or false, so a failed token fetch still registers the device.
            new FcmTokenTask(context, SdkSettings.getGcmProjectId(context), new FcmTokenTask.TokenCallback() {
                @Override
                public void onResult(boolean isSuccess, String msg) {
                    Logger.debug("FCMRequestToken isSuccess? " + isSuccess + " message = " + msg);
                    try {

                        // The body is built inside the callback, so it reads the registration id
                        // at that moment rather than the value logged above.
                        apiClient.requestApi("deviceCert.m", buildDeviceCertBody(userData),
                                new ApiClient.ApiCallback() {
                                    @Override
                                    public void onResult(String errCode, JSONObject body) {
                                        // The status is set before applyDeviceCertResult, so it
                                        // stays "devicecert_complete" even if applying the reply
                                        // fails.
                                        if ("000".equals(errCode)) {
                                            SdkSettings.setDeviceCertStatus(context, "devicecert_complete");
                                            applyDeviceCertResult(body);
                                        }
                                        if (callback != null) {
                                            callback.onResult(errCode, body);
                                        }
                                    }
                                });
                    } catch (Exception exception) {
                        // Exceptions thrown while sending are only logged, and the caller's
                        // callback is not called from here.
                        Logger.debug(exception.toString());
                    }
                }
            }).execute();
        } else {
            // A token is present or Firebase is unavailable, so the request goes out directly with
            // the same reply handling as the token path.
            try {
                apiClient.requestApi("deviceCert.m", buildDeviceCertBody(userData),
                        new ApiClient.ApiCallback() {
                            @Override
                            public void onResult(String errCode, JSONObject body) {
                                if ("000".equals(errCode)) {
                                    SdkSettings.setDeviceCertStatus(context, "devicecert_complete");
                                    applyDeviceCertResult(body);
                                }
                                if (callback != null) {
                                    callback.onResult(errCode, body);
                                }
                            }
                        });
            } catch (Exception exception) {
                Logger.debug(exception.toString());
            }
        }
    }
}
