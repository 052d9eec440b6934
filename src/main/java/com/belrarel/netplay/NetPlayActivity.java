/*
 * An activity whose running flag is static, so every instance reports the same value.
 */
package com.belrarel.netplay;

import android.app.Activity;

public class NetPlayActivity extends Activity {
    public static boolean running = false;

    public boolean isRunning() {
        return running;
    }
}
