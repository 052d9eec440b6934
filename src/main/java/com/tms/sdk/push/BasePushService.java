/*
 * Base service that rebroadcasts a message's extras to PushReceiver with the FCM receive action,
 * and returns null from onBind so it cannot be bound and runs only as a started service.
 */
package com.tms.sdk.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class BasePushService extends Service {

    public void sendFcmReceiveBroadcast(Context context, Bundle extras) {
        Intent intent = new Intent(getApplicationContext(), PushReceiver.class);
        intent.setAction("com.google.android.fcm.intent.RECEIVE");
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
