/*
 * Changes the push, marketing and night receive settings through "setConfig.m". buildConfigBody
 * turns each empty flag into "Y" and adds the stored logined_state as loginState. On a "000"
 * reply, applySetConfigResult stores the server's three flags in prefs and in fields. The caller's
 * callback receives every reply.
 */
package com.tms.sdk.api.request;

import android.content.Context;
import android.text.TextUtils;

import com.tms.sdk.core.ApiClient;
import com.tms.sdk.popup.AppPrefs;

import org.json.JSONObject;

/**
 * Push 수신설정, 마케팅 수신설정, 야간 수신설정 변경 API 요청 빌더.
 */
public class SetConfigRequest extends FacetUtils {

    private String notiFlag, mktFlag, nightFlag;

    public SetConfigRequest(Context context) {
        super(context);
    }

    /** setConfig 응답 파라미터를 로컬에 적용한다. */
    private boolean applySetConfigResult(JSONObject body) {
        try {
            // All three are read before any pref is written, so a missing key returns false with
            // no pref changed.
            notiFlag = body.getString("notiFlag");
            mktFlag = body.getString("mktFlag");
            nightFlag = body.getString("nightFlag");

            // 수신설정값 저장
            AppPrefs.putString(context, "noti_flag", notiFlag);
            AppPrefs.putString(context, "mkt_flag", mktFlag);
            AppPrefs.putString(context, "night_flag", nightFlag);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public JSONObject buildConfigBody(String notiFlag, String mktFlag, String nightFlag) {
        try {
            JSONObject body = new JSONObject();
            // 값이 비어 있으면 "Y"
            body.put("notiFlag", TextUtils.isEmpty(notiFlag) ? "Y" : notiFlag);
            body.put("mktFlag", TextUtils.isEmpty(mktFlag) ? "Y" : mktFlag);
            body.put("nightFlag", TextUtils.isEmpty(nightFlag) ? "Y" : nightFlag);
            // logined_state is written as "Y" by LoginRequest and as "N" by LogoutRequest.
            body.put("loginState", AppPrefs.getString(context, "logined_state"));
            return body;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 수신설정 변경 요청 (setConfig.m) */
    public void setConfig(String notiFlag, String mktFlag, String nightFlag,
                          final ApiClient.ApiCallback callback) {
        try {
            // The parameters shadow the fields; the fields change only when a "000" reply is
            // applied.
            apiClient.requestApi("setConfig.m", buildConfigBody(notiFlag, mktFlag, nightFlag),
                    new ApiClient.ApiCallback() {
                        @Override
                        public void onResult(String errCode, JSONObject body) {
                            if ("000".equals(errCode)) {
                                applySetConfigResult(body);
                            }
                            if (callback != null) callback.onResult(errCode, body);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
