/*
 * A broadcast receiver that ignores every broadcast it gets and always reports itself as enabled.
 */
package com.tms.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NoOpPushReceiver extends BroadcastReceiver {

    public boolean isEnabled() {
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // It's no operation receiver, do nothing!
    }
}
