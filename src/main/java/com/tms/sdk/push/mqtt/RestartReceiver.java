/*
 * Starts the MQTT push connection on an MQTT.START or MQTT.FORCE_START broadcast; both actions are
 * handled the same way. It proceeds only when the private flag is non-empty, neither the MQTT flag
 * nor the private flag is "N", and both a server URL and an app user id are stored. It then
 * connects with a 60-second connection timeout and, once connected, schedules the connection to
 * close.
 */
package com.tms.sdk.push.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.tms.sdk.popup.Logger;
import com.tms.sdk.popup.SdkSettings;

import java.net.URI;

public class RestartReceiver extends BroadcastReceiver {


    @Override
    public synchronized void onReceive(final Context context, Intent intent) {
        if(intent == null) {
            Logger.warn("[ RestartReceiver ] intent is null");
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            Logger.warn("[ RestartReceiver ] intent action is empty");
            return;
        }

        // An unset private flag is refused here, while an unset MQTT flag passes the next check,
        // because only "N" disables it.
        if (TextUtils.isEmpty(SdkSettings.getPrivateFlag(context))) {
            Logger.warn("[ RestartReceiver ] private is not enabled");
            return;
        }

        if ("N".equals(SdkSettings.getMqttFlag(context)) || "N".equals(SdkSettings.getPrivateFlag(context))) {
            Logger.warn("[ RestartReceiver ] private is not enabled");
            return;
        }

        String buildInfo = "Device build version: ";
        buildInfo += Build.VERSION.SDK_INT;
        buildInfo += ", Release version: ";
        buildInfo += Build.VERSION.RELEASE;

        if("MQTT.FORCE_START".equals(action) || "MQTT.START".equals(action)) {

            try {
                String url = SdkSettings.getMqttServerUrl(context);
                if (TextUtils.isEmpty(url)) {
                    Logger.warn("url is empty");
                    return;
                }

                final String appUserId = SdkSettings.getAppUserId(context);
                if (TextUtils.isEmpty(appUserId)) {
                    Logger.warn("appUserId is null");
                    return;
                }

                // URI throws on malformed text; the catch below logs it and nothing connects.
                final URI serverUri = new URI(url);
                String scheme = serverUri.getScheme();
                String mHost = serverUri.getHost();
                int mPort = serverUri.getPort();

                MqttManager.getOrCreate(context).connect(appUserId, scheme, mHost, mPort, 60);
                // Can be null here when connect found a connection with no protocol and dropped
                // it.
                MqttManager.MqttConnection service = MqttManager.getInstance().getConnection();
                if (service == null) {
                    Logger.warn("service is null");
                    return;
                }

                // The listener passed here replaces any earlier one on the shared connection.
                service.start(new MqttManager.ConnectionListener() {
                    @Override
                    public void onClosed() {
                        Logger.info("[ Binder finish ]");
                    }

                    @Override
                    public void onConnected(MqttManager.MqttConnection connection) {
                        // Each successful connect is closed about 65 seconds later, because
                        // startTimeout adds five seconds to the 60000 ms given.
                        connection.startTimeout(60 * 1000);
                    }
                });
            } catch(Exception e) {
                Logger.error("Receiver error(mqtt) " + e.getMessage());
            }

        } else {
            Logger.warn("[ RestartReceiver ] not support action: " + action);
        }

    }

}
