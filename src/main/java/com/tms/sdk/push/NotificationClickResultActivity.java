/*
 * An activity opened from a push notification tap. On creation and on each new intent it checks
 * the push extras; when message id, title, text and type are all present, it sends a badge update
 * to PushReceiver and stops the matching rich push service. Subclasses can then read the push
 * message or its app link URL, or send a read request. These helpers need the context and intent
 * that onCreate and onNewIntent store first.
 */
package com.tms.sdk.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.tms.sdk.api.request.ReadMsgRequest;
import com.tms.sdk.popup.Logger;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.popup.StringUtils;
import com.tms.sdk.core.ApiClient;
import com.tms.sdk.model.PushMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationClickResultActivity extends AppCompatActivity {

    private Context context;
    private Intent intent;

    /**
     * Acts only when the intent's component class and action match the click activity class and
     * action configured in SdkSettings. Then richPushType "A" stops the animated service, "S"
     * stops the slide service, and any other value does nothing.
     */
    private void stopRichPushService(Intent intent) {

        String targetClassName = SdkSettings.getNotificationClickActivityClass(context);
        String selfClassName = intent.getComponent().getClassName();                      // 해당 클래스

        String targetAction = SdkSettings.getNotificationClickActivityAction(context);
        String selfAction = intent.getAction();                                         // 해당 Action

        if (!targetClassName.equals(selfClassName)) {
            return;
        }

        if (!targetAction.equals(selfAction)) {
            return;
        }

        String richPushType = intent.getStringExtra("richPushType");
        if (TextUtils.isEmpty(richPushType)) {
            return;
        }

        Intent stopIntent = null;

        if ("A".equals(richPushType)) { // Animated
            stopIntent = new Intent(context, AnimatedNotificationService.class);
        } else if ("S".equals(richPushType)) { // Slide
            stopIntent = new Intent(context, SlideNotificationService.class);
        } else {
            return;
        }

        context.stopService(stopIntent);

        return;
    }

    /**
     * A message is complete only when msgId, notiTitle, notiMsg and msgType are all non-empty.
     * Otherwise onCreate and onNewIntent skip the badge and service handling.
     */
    private boolean hasRequiredFields(Bundle extras) {

        PushMessage pushMessage = new PushMessage(extras);

        if (StringUtils.isEmpty(pushMessage.msgId)) {
            return false;
        }

        if (StringUtils.isEmpty(pushMessage.notiTitle)) {
            return false;
        }

        if (StringUtils.isEmpty(pushMessage.notiMsg)) {
            return false;
        }

        if (StringUtils.isEmpty(pushMessage.msgType)) {
            return false;
        }

        return true;
    }

    /**
     * Copies all the push extras and adds badge type 2 for PushReceiver.
     */
    private void sendBadgeCountBroadcast(Intent intent) {
        Intent badgeIntent = new Intent(context, PushReceiver.class);
        badgeIntent.setAction("pushreceiver.badge.action");
        badgeIntent.putExtras(intent.getExtras());
        badgeIntent.putExtra("pushreceiver.badge.type", 2);
        context.sendBroadcast(badgeIntent);
    }

    /**
     * Intent 에서 Extra 파라미터를 참조하여 PushMessage 을 생성하고 data 의 AppLink URL("l") 값을 반환함
     *
     * @return AppLink 문자열. 만약 없다면 null
     */
    public String getPushMsgAppLinkUrl() {

        // context and intent are set in onCreate and onNewIntent, so a call made before either of
        // them returns null.
        if (context == null || intent == null) {
            Logger.error("[NotificationClickResultActivity] must be declared \"super.onNewIntent(intent);\" first");
            return null;
        }

        PushMessage pushMessage = new PushMessage(intent.getExtras());

        String data = pushMessage.data;
        if (TextUtils.isEmpty(data)) {
            Logger.error("[NotificationClickResultActivity] getPushMsg() onParsed error");
            return null;
        }

        // data must be a JSON object with an "l" field. A missing "l" throws JSONException and
        // also yields null.
        try {
            JSONObject jsonObject = new JSONObject(data);
            String appLinkUrl = jsonObject.getString("l");
            if (TextUtils.isEmpty(appLinkUrl)) {
                Logger.info("[NotificationClickResultActivity] getPushMsg() appLinkUrl is empty");
                return null;
            }

            return appLinkUrl;

        } catch (JSONException e) {
            Logger.error("[NotificationClickResultActivity] getPushMsg() onParsed error");
            return null;
        }
    }

    /**
     * Intent 에서 Extra 파라미터를 참조하여 PushMessage 을 생성함
     *
     * @return PushMessage 객체
     */
    public PushMessage getPushMessage() {

        if (context == null || intent == null) {
            Logger.error("[NotificationClickResultActivity] must be declared \"super.onNewIntent(intent);\" first");
            return null;
        }

        return new PushMessage(intent.getExtras());
    }

    /**
     * 읽음 처리 API 를 호출함
     *
     * @param callback 결과는 콜백으로 전달됨. nullable
     */
    public void requestReadMessage(final ApiClient.ApiCallback callback) {

        if (context == null || intent == null) {
            Logger.error("[NotificationClickResultActivity] must be declared \"super.onNewIntent(intent);\" first");
            return;
        }

        // A null callback is only logged; the request is still sent.
        if (callback == null) {
            Logger.info("[NotificationClickResultActivity] requestReadMsg() callback is null");
        }

        PushMessage pushMessage = new PushMessage(intent.getExtras());
        String msgId = pushMessage.msgId;
        // Without a msgId no request is made, and the callback is never called.
        if (TextUtils.isEmpty(msgId)) {
            Logger.info("[NotificationClickResultActivity] requestReadMsg() msgId is null");
            return;
        }

        new ReadMsgRequest(context).readMsg(msgId, callback);
    }

    /**
     * Stores the application context and the launch intent for the public helpers before checking
     * the extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        intent = getIntent();

        if (hasRequiredFields(intent.getExtras())) {
            sendBadgeCountBroadcast(intent);
            stopRichPushService(intent);
        }
    }

    /**
     * Replaces the stored intent, so later helper calls read the newest notification's extras, and
     * repeats the badge and stop handling.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        context = getApplicationContext();
        this.intent = intent;

        if (hasRequiredFields(intent.getExtras())) {
            sendBadgeCountBroadcast(intent);
            stopRichPushService(intent);
        }
    }
}
