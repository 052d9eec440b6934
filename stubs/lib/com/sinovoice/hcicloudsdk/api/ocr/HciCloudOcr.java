/*
 * Stand-in for the OCR engine vendor's OCR API (the real engine can't be had). It keeps the
 * session state the callers rely on, but holds no recognition engine: hciOcrRecog answers
 * ERR_NO_ENGINE and leaves the result empty (no canned recognition result).
 */
package com.sinovoice.hcicloudsdk.api.ocr;

import android.graphics.Bitmap;

import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudsdk.common.ParamProcessor;
import com.sinovoice.hcicloudsdk.common.Session;
import com.sinovoice.hcicloudsdk.common.ocr.OcrRecogResult;

public final class HciCloudOcr {
    public static final int ERR_NO_ENGINE = 300;
    public static final int ERR_SESSION = 301;

    private static boolean initialized;

    private HciCloudOcr() {
    }

    public static synchronized int hciOcrInit(String config) {
        if (!HciCloudSys.isInitialized()) return HciCloudSys.ERR_NOT_INIT;
        initialized = true;
        return HciCloudSys.OK;
    }

    public static synchronized int hciOcrSessionStart(String config, Session session) {
        if (!initialized) return HciCloudSys.ERR_NOT_INIT;
        String capKey = ParamProcessor.parse(config).get("capKey");
        if (session == null || capKey == null) return HciCloudSys.ERR_PARAM;
        session.capKey = capKey;
        session.started = true;
        return HciCloudSys.OK;
    }

    public static int hciOcrSetImageByAndroidBitmap(Session session, Bitmap bitmap) {
        if (session == null || !session.started) return ERR_SESSION;
        if (bitmap == null || bitmap.isRecycled()) return HciCloudSys.ERR_PARAM;
        session.image = bitmap;
        return HciCloudSys.OK;
    }

    public static int hciOcrRecog(Session session, String config, Object rects, OcrRecogResult result) {
        if (session == null || !session.started) return ERR_SESSION;
        if (session.image == null) return HciCloudSys.ERR_PARAM;
        return ERR_NO_ENGINE;
    }

    public static int hciOcrSessionStop(Session session) {
        if (session == null) return ERR_SESSION;
        session.started = false;
        session.image = null;
        return HciCloudSys.OK;
    }

    public static synchronized int hciOcrRelease() {
        if (!initialized) return HciCloudSys.ERR_NOT_INIT;
        initialized = false;
        return HciCloudSys.OK;
    }
}
