package com.tms.sdk.popup;

/** Settings object handed to TmsManager.setDefaultConfig. */
public class DefaultConfig {

    public DefaultConfig build() {
        return this;
    }
}
