/*
 * Marks messages as read through "readMsg.m". readMsg wraps one msgId into an array and hands it
 * to readMsgs. On "000", each msgId is marked read in manager, the stored read list is cleared,
 * and PREF_READMSG_RESEND_COUNT is reset to 0. On any other code, resendReadMsg stores the reads
 * and broadcasts to ReadMsgResendScheduler, which DeviceCertRequest also triggers when that list
 * is not empty. readMsgsFromDb is the retry path for already stored reads, so on failure it does
 * not store them again.
 */
package com.tms.sdk.api.request;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tms.sdk.core.ApiClient;
import com.tms.sdk.data.ContextValidator;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.popup.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 메시지 읽음 처리 API 요청 빌더.
 */
public class ReadMsgRequest extends FacetUtils {

    public ReadMsgRequest(Context context) {
        super(context);
    }

    /** readMsg 응답 처리 */
    private boolean handleReadResult(JSONObject body) {
        // This always returns true and does not use the body.
        return true;
    }

    /** readMsg 실패 시 재시도 스케줄링 */
    private void resendReadMsg(JSONArray reads, boolean isFromDb) {
        // 재전송 스케줄러 시작
        if (SdkSettings.isReceiverClassRegistered(context, ReadMsgResendScheduler.class)) {
            // Nothing is stored or retried unless ReadMsgResendScheduler is registered as a
            // receiver. isFromDb true skips storing, because those reads came from the stored
            // list.
            if (!isFromDb) {
                SdkSettings.addReadMessages(context, reads);
            }

            Intent intent = new Intent(context, ReadMsgResendScheduler.class);
            intent.setAction("ACTION_RESEND_START_FROM_READMSG");
            context.sendBroadcast(intent);
        }
    }

    /** 읽은 메시지 JSONArray 생성 (msgId 1개) */
    public JSONArray buildReadsArray(String msgId) {
        // An empty or null msgId returns null; readMsgs then returns without sending, so the
        // callback is never called.
        if (TextUtils.isEmpty(msgId)) {
            Logger.warn("msgid is empty");
            return null;
        }

        JSONArray readArray = new JSONArray();
        readArray.put(SdkSettings.buildMessageJson(msgId));
        return readArray;
    }

    public JSONObject buildReadBody(JSONArray readArray) {
        // A null array gives a null body.
        if (readArray == null) {
            Logger.warn("reads is null");
            return null;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("reads", readArray);
            return body;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 메시지 읽음 처리 (단건) */
    public void readMsg(String msgid, final ApiClient.ApiCallback callback) {
        // Example: readMsg("") makes buildReadsArray return null, and readMsgs logs a warning and
        // returns without calling the callback.
        final JSONArray readArray = buildReadsArray(msgid);
        readMsgs(readArray, callback);
    }

    /** 메시지 읽음 처리 (복수 건) */
    public void readMsgs(final JSONArray readArray, final ApiClient.ApiCallback callback) {
        // Returning here means the callback is never called for a null array.
        if (readArray == null) {
            Logger.warn("reads parameter is null");
            return;
        }

        try {
            apiClient.requestApi("readMsg.m", buildReadBody(readArray),
                    new ApiClient.ApiCallback() {
                        @Override
                        public void onResult(String errCode, JSONObject body) {
                            if ("000".equals(errCode)) {
                                // 읽은 모든 메시지의 status 값을 변경처리
                                for (int i = 0; i < readArray.length(); i++) {
                                    try {
                                        // An entry without a readable msgId is logged and skipped,
                                        // and the remaining entries are still marked read.
                                        manager.setReadStatus(readArray.getJSONObject(i).getString("msgId"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                handleReadResult(body);
                                // After a success, the stored pending list is cleared and the
                                // resend counter returns to 0.
                                SdkSettings.clearReadList(context);

                                prefs.putInt("PREF_READMSG_RESEND_COUNT", 0);
                            } else {
                                // false makes resendReadMsg add these reads to the stored list
                                // before starting the scheduler.
                                resendReadMsg(readArray, false);
                            }
                            if (callback != null) callback.onResult(errCode, body);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** (재시도용) 저장된 목록으로 읽음 처리 */
    protected void readMsgsFromDb(final JSONArray readArray, final ApiClient.ApiCallback callback) {
        // Unlike readMsgs, this has no null check on readArray; it reloads manager through
        // ContextValidator before marking reads, and on failure it does not re-add the reads.
        try {
            apiClient.requestApi("readMsg.m", buildReadBody(readArray),
                    new ApiClient.ApiCallback() {
                        @Override
                        public void onResult(String errCode, JSONObject body) {
                            if ("000".equals(errCode)) {
                                // manager 객체를 다시 가져온다
                                manager = ContextValidator.getInstance(context);
                                // 읽은 모든 메시지의 status 값을 변경처리
                                for (int i = 0; i < readArray.length(); i++) {
                                    try {
                                        manager.setReadStatus(readArray.getJSONObject(i).getString("msgId"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                handleReadResult(body);
                                SdkSettings.clearReadList(context);

                                prefs.putInt("PREF_READMSG_RESEND_COUNT", 0);
                            } else {
                                // true keeps the already stored reads from being appended a second
                                // time.
                                resendReadMsg(readArray, true);
                            }
                            if (callback != null) callback.onResult(errCode, body);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
