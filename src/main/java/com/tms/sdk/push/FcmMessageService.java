/*
 * Receives Firebase Cloud Messaging callbacks and relays each incoming message whose sender
 * matches the configured project ID to PushReceiver as an explicit broadcast. The message's data
 * map is serialized to JSON under the extra key that PushReceiver parses. New registration tokens
 * are stored in app preferences, and send results are only logged.
 */
package com.tms.sdk.push;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tms.sdk.popup.AppPrefs;
import com.tms.sdk.popup.Logger;
import com.tms.sdk.popup.SdkSettings;

import org.json.JSONObject;

public class FcmMessageService extends FirebaseMessagingService {

	private void handleRemoteMessage(RemoteMessage remoteMessage) {
		String projectId = SdkSettings.getGcmProjectId(this);
		String errorMessage = null;

		// This is a substring test, so a sender "111" matches a configured value "111,222" and
		// also "91110".
		if (projectId.contains(remoteMessage.getFrom())) {
			// The manifest must declare the receiver. Otherwise nothing is sent and only an error
			// is logged.
			if (SdkSettings.isReceiverClassRegistered(getApplicationContext(), PushReceiver.class)) {
				Intent i = new Intent(getApplicationContext(), PushReceiver.class);
				i.setAction("com.google.android.fcm.intent.RECEIVE");
				i.addCategory(getApplication().getPackageName());

				// The string data map is flattened to one JSON string, because PushReceiver
				// rebuilds its extras from this string rather than from the RemoteMessage.
				JSONObject jsonObject = new JSONObject(remoteMessage.getData());
				String json = jsonObject.toString();

				i.putExtra("org.mosquitto.android.mqtt.MSG", json);
				i.putExtra("remoteMessage", remoteMessage);
				sendBroadcast(i);
			} else {
				errorMessage = "you must declare " + PushReceiver.class.getCanonicalName() + " " +
						"on your AndroidManifest.xml first";
			}
		} else {
			errorMessage = "No Match SenderID from:" + remoteMessage.getFrom() + " set:" + projectId;
		}

		if (errorMessage != null) {
			Logger.error(errorMessage);
		}
	}


	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String errorMessage = null;
		if (remoteMessage == null) {
			errorMessage = "remoteMessage is null";
		} else if (TextUtils.isEmpty(remoteMessage.getFrom())) {
			errorMessage = "remoteMessage.getFrom() is empty";
		} else {
			Logger.info("FCM OnMessageReceived From : " + remoteMessage.getFrom()
					+ "\npayload : " + remoteMessage.getData());
			// Any exception while relaying is logged here, so a bad payload never escapes the
			// messaging callback.
			try {
				handleRemoteMessage(remoteMessage);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("onMessageReceived() handleRemoteMessage failed: " + e.toString());
			}
		}

		if (!TextUtils.isEmpty(errorMessage)) {
			Logger.warn(errorMessage);
		}
	}

	@Override
	public void onMessageSent(String msgId) {
		Logger.error("onMessageSent() "+msgId);

		super.onMessageSent(msgId);
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		String errorMessage = null;

		if (TextUtils.isEmpty(token)) {
			errorMessage = "onNewToken() token is null";
		} else {
			// The token is stored under "registration_id", replacing any earlier value. An empty
			// token is not stored.
			AppPrefs.put(getApplicationContext(), "registration_id", token);
			errorMessage = "onNewToken, registration ID saved";
		}

		if (errorMessage != null && !TextUtils.isEmpty(errorMessage)) {
			Logger.info(errorMessage);
		}
	}

	@Override
	public void onSendError(String s, Exception e) {
		Logger.error("onSendError() "+s+", "+e.toString());

		super.onSendError(s, e);
	}
}
