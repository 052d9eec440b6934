/*
 * Fetches an FCM registration token off the main thread for one sender id and reports the outcome
 * through a callback. doInBackground calls fetchToken, which joins the sender ids with commas and
 * asks FirebaseInstanceId for a token with scope "FCM". On success it stores the token under
 * "registration_id" in AppPrefs. onPostExecute then passes the TokenResult to onTokenResult, which
 * forwards success and message to the callback. On success the message carries the token itself;
 * on failure it carries an error text.
 */
package com.tms.sdk.push;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.tms.sdk.popup.AppPrefs;
import com.tms.sdk.popup.Logger;

import java.util.ArrayList;
import java.util.List;

public class FcmTokenTask extends AsyncTask {
    /**
     * 푸시 토큰 요청 결과
     */
    public static class TokenResult {
        private boolean success;
        private String message;

        public void setMessage(String message) {
            this.message = message;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * 푸시 토큰 요청 콜백 인터페이스
     */
    public interface TokenCallback {
        void onResult(boolean success, String message);
    }

    private Context context;
    private List<String> senderIds;
    private TokenCallback callback;

    /**
     * 생성자
     *
     * @param context  context
     * @param senderId fcm senderId
     * @param callback 콜백 리스너
     */
    public FcmTokenTask(Context context, String senderId, TokenCallback callback) {
        this.context = context;
        this.senderIds = new ArrayList<>();
        this.senderIds.add(senderId);
        this.callback = callback;
    }

    protected TokenResult fetchToken(String... params) {

        TokenResult result = new TokenResult();

        String token = null;
        String message = null;

        if (senderIds == null) {
            result.setSuccess(false);
            result.setMessage("senderId is empty");
            return result;
        }

        // Joins the ids as comma-separated text, for example ["a","b"] gives "a,b"; the last id
        // gets no trailing comma, so a single id "123" stays "123".
        StringBuilder senderIdsBuilder = new StringBuilder();
        for (int i = 0; i < senderIds.size(); i++) {
            senderIdsBuilder.append(senderIds.get(i));
            if (i != senderIds.size() - 1) {
                senderIdsBuilder.append(",");
            }
        }

        String senderId = senderIdsBuilder.toString();

        // An empty sender id ends here with the same failure text as the null-list check above.
        if (TextUtils.isEmpty(senderId)) {
            result.setSuccess(false);
            result.setMessage("senderId is empty");
            return result;
        }

        try {
            // getToken blocks until it has an answer, which is why it runs from doInBackground;
            // any exception leaves token null and is turned into the message below.
            token = FirebaseInstanceId.getInstance().getToken(senderIdsBuilder.toString(), "FCM");
            message = "success";
        } catch (Exception e) {
            // Uses the exception's toString when it is non-empty, otherwise a fixed error text.
            message = TextUtils.isEmpty(e.toString()) == true ? "FirebaseInstanceId getToken error" : e.toString();
        }

        Logger.info("[FCMRequestToken] senderId : " + senderIds.toString() + " token : " + token + " message : " + message);

        // A null or empty token, or the literal "SERVICE_NOT_AVAILABLE", counts as failure. The
        // message is the one from the fetch step, so it reads "success" whenever getToken returned
        // without throwing.
        if (TextUtils.isEmpty(token)) {
            result.setSuccess(false);
            result.setMessage(message);
            return result;
        } else if ("SERVICE_NOT_AVAILABLE".equals(token)) {
            result.setSuccess(false);
            result.setMessage(message);
            return result;
        }

        // On success the message field holds the token, not a status text, and the token is
        // persisted before returning.
        result.setSuccess(true);
        result.setMessage(token);

        AppPrefs.putString(context, "registration_id", token);

        return result;
    }

    /**
     * Runs on the main thread through onPostExecute; with a null callback the result is simply
     * dropped.
     */
    protected void onTokenResult(TokenResult result) {
        super.onPostExecute(result);

        if (callback != null) {
            callback.onResult(result.isSuccess(), result.getMessage());
        }
    }


    @Override
    protected Object doInBackground(Object[] params) {
        // The params are ignored; fetchToken is called with no arguments because the sender ids
        // come from the constructor.
        return fetchToken();
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast holds because doInBackground returns fetchToken's TokenResult on every path.
        onTokenResult((TokenResult) result);
    }
}
