package com.skplanet.fido.uaf.tidclient.uafmessage.transport.common;

/** The "context" sent to the sign-in page: {device_id}. */
public class OIDCDeviceInfo {
    @com.google.gson.annotations.SerializedName("device_id")
    private final String deviceId;

    public OIDCDeviceInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
