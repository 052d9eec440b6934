/*
 * Logs a user in through "login.m". login stores the given custId, and when that id differs from
 * the last logged-in one, it clears user data and resets max_user_msg_id to "-1". It then sends
 * the body from buildLoginBody. A "000" reply runs applyLoginResult, which records the login state
 * and the noti, mkt and night flags. The caller's callback receives every reply.
 */
package com.tms.sdk.api.request;

import android.content.Context;

import com.tms.sdk.core.ApiClient;
import com.tms.sdk.popup.AppPrefs;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.popup.Logger;
import com.tms.sdk.popup.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로그인 API 요청 빌더.
 */
public class LoginRequest extends FacetUtils {

    private String notiFlag, mktFlag, nightFlag;

    public LoginRequest(Context context) {
        super(context);
    }

    /** 로그인 응답 파라미터를 로컬에 적용한다. */
    private boolean applyLoginResult(JSONObject body) {
        // login이 성공하면 userId를 저장하고, 로그인한 상태를 기록한다.
        if (!StringUtils.isEmpty(SdkSettings.getCustId(context))) {
            // logined_cust_id is compared by login and DeviceCertRequest to detect a user change.
            // logined_state "Y" is what SetConfigRequest sends as loginState.
            AppPrefs.putString(context, "logined_cust_id", SdkSettings.getCustId(context));
            AppPrefs.putString(context, "logined_state", "Y");
        }

        try {
            // All three values are read before any write, so a missing key leaves every stored
            // flag unchanged; the method still returns true.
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

    /**
     * Returns null on JSONException, and that null is passed on to requestApi as the body.
     */
    public JSONObject buildLoginBody(String custId, JSONObject userData) {
        try {
            JSONObject body = new JSONObject();
            body.put("custId", custId);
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

    /** 로그인 요청 (login.m) */
    public void login(String custId, JSONObject userData, final ApiClient.ApiCallback callback) {
        try {
            AppPrefs.putString(context, "cust_id", custId);

            // UserId가 변경된 경우 메시지 객체 초기화
            if (!custId.equals(AppPrefs.getString(context, "logined_cust_id"))) {
                // A null custId throws NullPointerException at the comparison; the outer catch
                // logs it, so no request is sent and the callback is not called.
                Logger.debug("Login:new user");
                manager.clearUserData();
                // "-1" resets the highest known user message id along with the cleared user data.
                AppPrefs.putString(context, "max_user_msg_id", "-1");
            }

            // 로그인 API 요청
            apiClient.requestApi("login.m", buildLoginBody(custId, userData),
                    new ApiClient.ApiCallback() {
                        @Override
                        public void onResult(String errCode, JSONObject body) {
                            if ("000".equals(errCode)) {
                                applyLoginResult(body);
                            }
                            if (callback != null) callback.onResult(errCode, body);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
