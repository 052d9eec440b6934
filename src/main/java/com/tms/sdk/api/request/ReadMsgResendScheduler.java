/*
 * Drives retries from three broadcast actions that share the PREF_READMSG_RESEND_COUNT counter.
 * The device-cert start resets the counter and sends at once. The readMsg start bumps the counter
 * and arms an alarm, and the alarm's own action sends. Each send reads the stored list from
 * SdkSettings and hands it to ReadMsgRequest.
 */
package com.tms.sdk.api.request;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.tms.sdk.popup.JsonPrefs;
import com.tms.sdk.popup.Logger;
import com.tms.sdk.popup.SdkSettings;

import org.json.JSONArray;

/**
 * Re-sends the stored read receipts ("read_list"). After a device cert it sends them at once; after a
 * failed readMsg.m it tries again later, one minute more each time, at most 3 times
 * (PREF_READMSG_RESEND_COUNT); the list stays stored for the next device cert.
 */
public class ReadMsgResendScheduler extends BroadcastReceiver {
    static final String ACTION_RESEND = "ACTION_RESEND_READMSG";
    static final int MAX_RESEND = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        JsonPrefs prefs = new JsonPrefs(context);
        if ("ACTION_RESEND_START_FROM_DEVICECERT".equals(action)) {
            prefs.putInt("PREF_READMSG_RESEND_COUNT", 0);
            resend(context);
        } else if ("ACTION_RESEND_START_FROM_READMSG".equals(action)) {
            // Across failures the counter goes 1, 2, 3, which gives delays of 60, 120 and 180
            // seconds. The fourth failure makes it 4 and stops.
            int count = prefs.getInt("PREF_READMSG_RESEND_COUNT") + 1;
            prefs.putInt("PREF_READMSG_RESEND_COUNT", count);
            if (count > MAX_RESEND) {
                Logger.warn("readMsg resend given up after " + MAX_RESEND + " tries");
                return;
            }
            Intent later = new Intent(context, ReadMsgResendScheduler.class).setAction(ACTION_RESEND);
            // The fixed request code 0 and FLAG_UPDATE_CURRENT make each new schedule reuse the
            // same PendingIntent, so a pending alarm is replaced rather than doubled.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, later,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot and does not wake the device.
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + count * 60000L, pi);
        } else if (ACTION_RESEND.equals(action)) {
            resend(context);
        }
    }

    private void resend(Context context) {
        JSONArray reads = SdkSettings.getReadList(context);
        // An empty list sends nothing. With a null callback, the result is not observed here.
        if (reads.length() > 0) {
            new ReadMsgRequest(context).readMsgsFromDb(reads, null);
        }
    }
}
