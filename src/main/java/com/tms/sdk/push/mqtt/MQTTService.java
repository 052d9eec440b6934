/*
 * Handles start commands for the push channel by preparing the server URI and keeping the device
 * briefly awake when it is asleep; it does not open the MQTT connection itself. On a start or boot
 * action with the screen off, it takes a dim wake lock and posts a delayed message to its own
 * handler, which releases the lock about 30 seconds later. Every path through onStartCommand
 * returns START_NOT_STICKY, so the system does not recreate the service after it is killed.
 */
package com.tms.sdk.push.mqtt;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.tms.sdk.popup.Logger;
import com.tms.sdk.popup.SdkSettings;

import java.net.URI;
import java.net.URISyntaxException;

@Deprecated
public class MQTTService extends Service {
    private URI serverUri;
    private Intent startIntent;
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.debug("onCreate()");
        super.onCreate();
        try {
            // If the stored URL fails to parse, serverUri stays null and onStartCommand tries the
            // parse again on its next call.
            serverUri = new URI(SdkSettings.getMqttServerUrl(getApplicationContext()));
        } catch (URISyntaxException e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // getInstance returns null until getOrCreate has run; the empty catch absorbs the
            // resulting exception, so destruction still completes.
            if (MqttManager.getInstance().getConnection() != null) {
                MqttManager.getInstance().getConnection().cancelTimeout();
            }
        } catch (Exception e) {

        }
        Logger.debug("onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("onStartCommand()");
        /*
         * 서버 URL은 최초에 한번만 세팅된다.
         * */
        try {
            if (serverUri == null) {
                serverUri = new URI(SdkSettings.getMqttServerUrl(getApplicationContext()));
            }
            Logger.debug("(MQTT) serverUrl: " + SdkSettings.getMqttServerUrl(getApplicationContext()));
            String scheme = serverUri.getScheme();
            String host = serverUri.getHost();
            int port = serverUri.getPort();

            // A null intent carries no action, so the command is ignored.
            if (intent == null) {
                return START_NOT_STICKY;
            }

            this.startIntent = intent;
            String action = intent.getStringExtra("intentAction");

            Logger.debug("receivedAction : " + action);
            if ("MQTT.START".equals(action) ||
                    "MQTT.FORCE_START".equals(action) ||
                    Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // The lock is created once and reused across commands; the isHeld check below
                // stops it from being acquired twice, so the single release in the handler
                // balances it.
                if (wakeLock == null) {
                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP,"myapp:mywakelocktag");
                }
                boolean isScreenOn = pm.isScreenOn();
                if (!isScreenOn && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                    // The release message is sent only when the lock was just acquired, so each
                    // acquisition has at most one pending release.
                    wakeLockHandler.sendEmptyMessageDelayed(34590, (30*1000));
                }
            }

            String loggedId = SdkSettings.getAppUserId(getApplicationContext());
            // Without an app user id the service stops itself, using the intent that started it.
            if (TextUtils.isEmpty(loggedId)) {
                try {
                    Logger.warn("AppUserId is null, Please DeviceCert first");
                    stopService(this.startIntent);
                } catch (Exception e) {
                }
                return START_NOT_STICKY;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return START_NOT_STICKY;
    }

    /******************** handler ********************/
    private Handler wakeLockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The code must match the one sent in onStartCommand; the release runs as a task
            // posted to this same handler, and any other queued messages with that code are
            // dropped.
            if (msg.what == 34590) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (wakeLock != null && wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }
                });
                removeMessages(34590);
            }
        }
    };
}
