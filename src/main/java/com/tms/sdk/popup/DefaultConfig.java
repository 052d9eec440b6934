/*
 * Chainable builder that only fills a string map. Nothing is stored until the map is handed on,
 * and build returns the same object.
 */
package com.tms.sdk.popup;

import java.util.HashMap;

/**
 * Settings object handed to TmsManager.setDefaultConfig: the prefs SdkSettings reads for the SDK's
 * default dialog, kept as stored text (colors and sizes as decimal text, flags as "Y"/"N"). A
 * setting left unset keeps what is stored.
 */
public class DefaultConfig {
    /**
     * Only keys whose setter was called appear, each holding the last value set. The string
     * setters may put null.
     */
    private final HashMap<String, String> settings = new HashMap<String, String>();

    /**
     * Returns the live map, not a copy, so later setter calls still show through.
     */
    public HashMap<String, String> getSettings() { return settings; }
    /**
     * Colours go in as signed decimal text. For example, opaque white 0xFFFFFFFF becomes "-1" and
     * opaque black 0xFF000000 becomes "-16777216".
     */
    public DefaultConfig setTitleTextColor(int v) { settings.put("titleTextColor", String.valueOf(v)); return this; }
    /**
     * Sizes are stored as given, with no unit conversion.
     */
    public DefaultConfig setTitleTextSize(int v) { settings.put("titleTextSize", String.valueOf(v)); return this; }
    public DefaultConfig setContentTextColor(int v) { settings.put("contentTextColor", String.valueOf(v)); return this; }
    public DefaultConfig setContentTextSize(int v) { settings.put("contentTextSize", String.valueOf(v)); return this; }
    public DefaultConfig setBackgroundColor(int v) { settings.put("backgroundColor", String.valueOf(v)); return this; }
    public DefaultConfig setCornerStyle(int v) { settings.put("cornerStyle", String.valueOf(v)); return this; }
    public DefaultConfig setLeftButtonText(String v) { settings.put("leftButtonText", v); return this; }
    public DefaultConfig setLeftButtonTextColor(int v) { settings.put("leftButtonTextColor", String.valueOf(v)); return this; }
    public DefaultConfig setLeftButtonBackgroundColor(int v) { settings.put("leftButtonBackgroundColor", String.valueOf(v)); return this; }
    /**
     * The receiver and action for the left button's click are kept as plain text.
     */
    public DefaultConfig setLeftButtonClickListenerReceiver(String v) { settings.put("leftButtonClickListenerReceiver", v); return this; }
    public DefaultConfig setLeftButtonClickListenerAction(String v) { settings.put("leftButtonClickListenerAction", v); return this; }
    public DefaultConfig setRightButtonText(String v) { settings.put("rightButtonText", v); return this; }
    public DefaultConfig setRightButtonTextColor(int v) { settings.put("rightButtonTextColor", String.valueOf(v)); return this; }
    public DefaultConfig setRightButtonBackgroundColor(int v) { settings.put("rightButtonBackgroundColor", String.valueOf(v)); return this; }
    /**
     * Stored in the same text form as the left button's receiver and action.
     */
    public DefaultConfig setRightButtonClickListenerReceiver(String v) { settings.put("rightButtonClickListenerReceiver", v); return this; }
    public DefaultConfig setRightButtonClickListenerAction(String v) { settings.put("rightButtonClickListenerAction", v); return this; }
    /**
     * Flags become "Y" for true and "N" for false.
     */
    public DefaultConfig setCancellable(boolean v) { settings.put("isCancellable", v ? "Y" : "N"); return this; }
    public DefaultConfig setDimOnOutside(boolean v) { settings.put("isDimOnOutside", v ? "Y" : "N"); return this; }
    public DefaultConfig setTransition(boolean v) { settings.put("hasTransition", v ? "Y" : "N"); return this; }
    public DefaultConfig setShadow(boolean v) { settings.put("hasShadow", v ? "Y" : "N"); return this; }
    public DefaultConfig setShowOnLockScreen(boolean v) { settings.put("showOnLockScreen", v ? "Y" : "N"); return this; }

    /**
     * Does no checking and makes no copy, so calling it is optional.
     */
    public DefaultConfig build() {
        return this;
    }
}
