package com.tms.sdk.popup;

/** Settings object handed to TmsManager.setBadgeConfig. */
public class BadgeConfig {

    public BadgeConfig build() {
        return this;
    }
}
