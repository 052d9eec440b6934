package com.tms.sdk.core.crypto;

/** Turns the SDK's key text (SdkSettings.encKeyBytes) into the key string the ciphers take. */
public class KeyCodec {

    public static String decode(String keyText) {
        return keyText.trim();
    }
}
