package com.tms.sdk.popup;

import java.util.HashMap;

/**
 * Settings object handed to TmsManager.setBadgeConfig: the prefs SdkSettings reads for the launcher
 * badge and the channel badge, kept as stored text ("Y"/"N"). A setting left unset keeps what is
 * stored.
 */
public class BadgeConfig {
    private final HashMap<String, String> settings = new HashMap<String, String>();

    public HashMap<String, String> getSettings() { return settings; }
    public BadgeConfig setLauncherBadgeEnabled(boolean v) { settings.put("launcher_badge_enabled", v ? "Y" : "N"); return this; }
    public BadgeConfig setLauncherBadgeAutoUpdateEnabled(boolean v) { settings.put("launcher_badge_auto_update_enabled", v ? "Y" : "N"); return this; }
    public BadgeConfig setLauncherBadgeAutoClearEnabled(boolean v) { settings.put("launcher_badge_auto_clear_enabled", v ? "Y" : "N"); return this; }
    public BadgeConfig setChannelBadgeEnabled(boolean v) { settings.put("noti_o_badge", v ? "Y" : "N"); return this; }

    public BadgeConfig build() {
        return this;
    }
}
