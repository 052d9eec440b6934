/*
 * Logs the user out through "logout.m". logout clears the stored custId, resets max_user_msg_id
 * and clears user data before sending, so the local logout happens even if the server call fails.
 * Only a "000" reply runs applyLogoutResult, which sets logined_state to "N" and stores the noti,
 * mkt and night flags in both prefs and fields. logoutAndNotify wraps logout and hands those
 * fields to a LogoutCallback together with an ApiResult.
 */
package com.tms.sdk.api.request;

import android.content.Context;

import com.tms.sdk.core.ApiClient;
import com.tms.sdk.model.ApiResult;
import com.tms.sdk.popup.AppPrefs;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.popup.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로그아웃 API 요청 빌더.
 */
public class LogoutRequest extends FacetUtils {

    private String notiFlag, mktFlag, nightFlag;

    public LogoutRequest(Context context) {
        super(context);
    }

    /** 로그아웃 응답 파라미터를 로컬에 적용한다. */
    private boolean applyLogoutResult(JSONObject body) {
        // 로그아웃이 성공하면 로그인 해제
        AppPrefs.putString(context, "logined_state", "N");

        // All three values are read before any write, so a missing key leaves stored flags
        // unchanged, and logined_state is still "N"; the result is true either way.
        try {
            notiFlag = body.getString("notiFlag");
            mktFlag = body.getString("mktFlag");
            nightFlag = body.getString("nightFlag");

            AppPrefs.putString(context, "noti_flag", notiFlag);
            AppPrefs.putString(context, "mkt_flag", mktFlag);
            AppPrefs.putString(context, "night_flag", nightFlag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /** 로그아웃 요청 (logout.m) */
    public void logout(final ApiClient.ApiCallback callback) {
        // Local state is cleared first, so it stays cleared even when the request throws or the
        // server rejects it.
        try {
            // 로그아웃 되었으니 custId를 빈 값으로 설정
            SdkSettings.setCustId(context, "");

            // max_user_msg_id 초기화
            AppPrefs.putString(context, "max_user_msg_id", "-1");

            // 메시지 객체 초기화
            manager.clearUserData();

            // The request body is empty; the server is not sent the custId that was just cleared.
            apiClient.requestApi("logout.m", new JSONObject(),
                    new ApiClient.ApiCallback() {
                        @Override
                        public void onResult(String errCode, JSONObject body) {
                            if ("000".equals(errCode)) {
                                applyLogoutResult(body);
                            }
                            if (callback != null) callback.onResult(errCode, body);
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 로그아웃 콜백 인터페이스.
     * notiFlag, mktFlag, nightFlag를 직접 전달한다.
     */
    public interface LogoutCallback {
        void onResult(ApiResult result, String notiFlag, String mktFlag, String nightFlag);
    }

    /**
     * 로그아웃 + notiFlag/mktFlag/nightFlag 반환.
     * callback.onResult(result, notiFlag, mktFlag, nightFlag)로 콜백 전달.
     */
    public void logoutAndNotify(final LogoutCallback callback) {
        // The fields are reset so that a failed logout reports empty strings. On "000", logout's
        // inner callback runs applyLogoutResult before this wrapper, so the fields already hold
        // the server's flags here.
        notiFlag = "";
        mktFlag = "";
        nightFlag = "";

        logout(new ApiClient.ApiCallback() {
            @Override
            public void onResult(String errCode, JSONObject bodyJson) {
                // With a null callback, the logout still happens and only this warning is logged.
                if (callback == null) {
                    Logger.warn("callback is null");
                    return;
                }

                // The ApiResult combines the errCode, the parseResult value for the body, and the
                // raw body.
                ApiResult result = new ApiResult(errCode, parseResult(bodyJson), bodyJson);
                callback.onResult(result, notiFlag, mktFlag, nightFlag);
            }
        });
    }
}
