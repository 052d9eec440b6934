package com.skplanet.fido.uaf.tidclient.uafmessage.transport.common;

import java.util.UUID;

/**
 * The device id the FIDO SDK reports (the advertising id, or the random id saved in its place;
 * RpClient.initialize sets it). Until then a random id of this process is used.
 */
public final class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    private volatile String deviceId;

    private DeviceInfo() {
    }

    public static DeviceInfo getDeviceInfo() {
        return INSTANCE;
    }

    public synchronized String getDeviceID() {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }

    public synchronized void setDeviceID(String deviceId) {
        this.deviceId = deviceId;
    }
}
