/*
 * Stand-in for the OCR engine vendor's system API (the real SDK and its native libraries can't be
 * had). hciInit checks and keeps the config; the authorisation stays in force: there is no stored
 * authorisation (hciGetAuthExpireTime answers 111, "not authorised") and hciCheckAuth, which would
 * ask the vendor's cloud, always refuses.
 */
package com.sinovoice.hcicloudsdk.api;

import android.content.Context;

import com.sinovoice.hcicloudsdk.common.AuthExpireTime;
import com.sinovoice.hcicloudsdk.common.ParamProcessor;

import java.io.File;
import java.util.Map;

public final class HciCloudSys {
    public static final int OK = 0;
    public static final int ERR_PARAM = 1;
    public static final int ERR_NOT_INIT = 2;
    public static final int ERR_ALREADY_INIT = 101;
    public static final int ERR_AUTH_NOT_FOUND = 111;
    public static final int ERR_AUTH_REFUSED = 112;

    private static Map<String, String> config;

    private HciCloudSys() {
    }

    public static synchronized int hciInit(String configText, Context context) {
        if (config != null) return ERR_ALREADY_INIT;
        Map<String, String> parsed = ParamProcessor.parse(configText);
        String authPath = parsed.get("authPath");
        if (context == null || authPath == null || !new File(authPath).isDirectory()) return ERR_PARAM;
        config = parsed;
        return OK;
    }

    public static synchronized boolean isInitialized() {
        return config != null;
    }

    public static synchronized int hciGetAuthExpireTime(AuthExpireTime expireTime) {
        if (config == null) return ERR_NOT_INIT;
        return ERR_AUTH_NOT_FOUND;
    }

    public static synchronized int hciCheckAuth() {
        if (config == null) return ERR_NOT_INIT;
        return ERR_AUTH_REFUSED;
    }

    public static synchronized int hciRelease() {
        if (config == null) return ERR_NOT_INIT;
        config = null;
        return OK;
    }

    public static String hciGetErrorInfo(int code) {
        switch (code) {
            case OK: return "ok";
            case ERR_PARAM: return "bad parameter";
            case ERR_NOT_INIT: return "not initialised";
            case ERR_ALREADY_INIT: return "already initialised";
            case ERR_AUTH_NOT_FOUND: return "no authorisation";
            case ERR_AUTH_REFUSED: return "authorisation refused";
            default: return "error " + code;
        }
    }
}
