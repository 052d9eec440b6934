package com.tms.sdk.popup;

import java.util.HashMap;

/**
 * Settings object handed to TmsManager.setNetworkConfig: the prefs SdkSettings reads for the API
 * client, kept as stored text (numbers as decimal text, flags as "Y"/"N"). A setting left unset
 * keeps what is stored.
 */
public class NetworkConfig {
    private final HashMap<String, String> settings = new HashMap<String, String>();

    public HashMap<String, String> getSettings() { return settings; }
    public NetworkConfig setTimeout(int v) { settings.put("networkTimeout", String.valueOf(v)); return this; }
    public NetworkConfig setBackoffMultiplier(float v) { settings.put("networkBackoffMultiplier", String.valueOf(v)); return this; }
    public NetworkConfig setRetryCount(int v) { settings.put("networkRetryCount", String.valueOf(v)); return this; }
    public NetworkConfig setPreventDuplicatedRequestEnabled(boolean v) { settings.put("networkPreventDuplicatedRequestEnabled", v ? "Y" : "N"); return this; }
    public NetworkConfig setPreventDuplicatedRequestMinimumInterval(int v) { settings.put("networkPreventDuplicatedRequestMinimumInterval", String.valueOf(v)); return this; }

    public NetworkConfig build() {
        return this;
    }
}
