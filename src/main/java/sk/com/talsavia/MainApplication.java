/*
 * Initializes app-wide services at process start. After the base setup it builds a private
 * preference store named "setting" with enabled false, then initializes Airbridge. Finally it
 * starts the Vellezo SDK with a development or production key and server chosen by
 * AppConstants.isDebug, and turns on logging only in debug.
 */
package sk.com.talsavia;

import android.content.Context;

import co.ab180.airbridge.Airbridge;
import co.ab180.airbridge.AirbridgeConfig;

import common.app.PolicyMatcher;

import storage.prefs.core.lib.PreferenceStore;

import vellezo.sdk.Environment;
import vellezo.sdk.VellezoSdk;

public class MainApplication extends PolicyMatcher {
    @Override
    public void onCreate() {
        super.onCreate();

        PreferenceStore.Builder builder;
        builder = new PreferenceStore.Builder();
        builder.setContext(this);
        builder.setMode(Context.MODE_PRIVATE);
        builder.setName("setting");
        builder.setEnabled(false);
        // build() is called only for its effect; the returned store is not kept here.
        builder.build();

            Airbridge.init(
                    this,
                    new AirbridgeConfig.Builder("YOUR_AIRBRIDGE_APP_NAME", "YOUR_AIRBRIDGE_APP_TOKEN").build());



        if (AppConstants.isDebug) {
            VellezoSdk.init(getApplicationContext(), "YOUR_DEVELOPMENT_APP_KEY");
            VellezoSdk.setServerType(Environment.Development);
            VellezoSdk.setLogEnabled(true);
        } else {
            VellezoSdk.init(getApplicationContext(), "YOUR_PRODUCTION_APP_KEY");
            VellezoSdk.setServerType(Environment.Production);
        }

    }

}
