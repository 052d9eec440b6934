package com.skplanet.fido.uaf.tidclient.uafmessage.transport.common;

import java.util.UUID;

/**
 * The FIDO client's device identity sent with sign-in metadata and error reports: one id made
 * when first asked for and kept for the life of the process.
 */
public class DeviceInfo {
    private static DeviceInfo instance;
    private final String deviceID;

    private DeviceInfo(String deviceID) {
        this.deviceID = deviceID;
    }

    public static synchronized DeviceInfo getDeviceInfo() {
        if (instance == null) {
            instance = new DeviceInfo(UUID.randomUUID().toString());
        }
        return instance;
    }

    public String getDeviceID() {
        return deviceID;
    }
}
