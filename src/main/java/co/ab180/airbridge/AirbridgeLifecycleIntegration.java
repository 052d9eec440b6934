package co.ab180.airbridge;

import android.app.Activity;

/**
 * Lets the host hand the SDK the deep link an activity was opened with, when it is not the
 * activity's intent data.
 */
public interface AirbridgeLifecycleIntegration {
    String getDataString(Activity activity);
}
