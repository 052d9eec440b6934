package com.tms.sdk.popup;

/** Settings object handed to TmsManager.setNetworkConfig. */
public class NetworkConfig {

    public NetworkConfig build() {
        return this;
    }
}
