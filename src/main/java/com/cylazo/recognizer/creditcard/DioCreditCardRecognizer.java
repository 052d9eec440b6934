/*
 * Drives a credit-card OCR engine through the HciCloud SDK with one shared instance. initialize
 * must succeed first. It loads AccountInfo settings, copies license and data assets into the app's
 * files directory, checks the license, initializes the SDK, checks authorization, initializes OCR
 * and starts a session. recognize feeds a Bitmap to that session and stores the raw result.
 * getResult parses that result into a DioCreditCardInfo through Utils. finalizeEngine stops the
 * session and releases OCR and the SDK. The session is shared state, and recognize and
 * finalizeEngine use it only while holding lock.
 */
package com.cylazo.recognizer.creditcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.cylazo.recognizer.creditcard.util.Utils;
import com.selvasai.LicenseChecker;
import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudsdk.api.ocr.HciCloudOcr;
import com.sinovoice.hcicloudsdk.common.AuthExpireTime;
import com.sinovoice.hcicloudsdk.common.InitParam;
import com.sinovoice.hcicloudsdk.common.ParamProcessor;
import com.sinovoice.hcicloudsdk.common.Session;
import com.sinovoice.hcicloudsdk.common.ocr.OcrConfig;
import com.sinovoice.hcicloudsdk.common.ocr.OcrInitParam;
import com.sinovoice.hcicloudsdk.common.ocr.OcrRecogResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DioCreditCardRecognizer {
    public static final boolean DEBUG = false;

    public static final int ERROR_CODE_SUCCESS = 0;
    public static final int ERROR_CODE_FAIL = 1;
    public static final int ERROR_CODE_FILE_NOT_FOUND = 2;
    public static final int ERROR_CODE_LICENSE_CHECK_FAILED = 3;
    public static final int ERROR_CODE_NOT_INITIALIZED = 4;

    private static DioCreditCardRecognizer instance = null;

    private Session session = null;
    /**
     * Serializes recognize and finalizeEngine so a session is not stopped while an image is being
     * recognized on another thread.
     */
    final private Object lock = new Object();
    /**
     * Replaced at the start of each recognition, before the SDK fills it, so getResult always
     * reflects the latest recognize call that got past setting the image.
     */
    private OcrRecogResult recogResult;
    private AccountInfo accountInfo;

    /**
     * initialize returns ERROR_CODE_FILE_NOT_FOUND unless each of these names appears under
     * assets/data, compared without regard to case.
     */
    private final static String requiredFiles[] = {
            "bc.dgt.dct","bc.inf.dct","bc.nad.dct","bc.sys.dct",
            "Default.conf","result_json.tpl"};

    /**
     * Returns 0 when authorization is usable, otherwise the SDK's error code. The expiry time is
     * multiplied by 1000 to compare it with currentTimeMillis. If it has passed, or if
     * hciGetAuthExpireTime returns 111, hciCheckAuth is run and its result returned. Any other
     * nonzero code from hciGetAuthExpireTime is returned as is.
     */
    private int ensureAuthValid() {
        AuthExpireTime authExpireTime = new AuthExpireTime();
        int errorCode = HciCloudSys.hciGetAuthExpireTime(authExpireTime);
        if (errorCode == 0) {
            Date date = new Date(authExpireTime.getExpireTime() * 1000L);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
            if (authExpireTime.getExpireTime()*1000L < System.currentTimeMillis()) {
                // 已过期，重新去云授权认证
                errorCode = HciCloudSys.hciCheckAuth();
                if (errorCode != 0) {
                    Log.e("SelvasLog", "checkAuth failed: "+errorCode);
                    return errorCode;
                }
            }
        } else if (errorCode == 111) {
            errorCode = HciCloudSys.hciCheckAuth();
            if (errorCode != 0) {
                Log.e("SelvasLog", "checkAuth failed: "+errorCode);
                return errorCode;
            }
        } else {
            Log.e("SelvasLog", "getAuthExpireTime Error:" + errorCode);
            return errorCode;
        }
        return errorCode;
    }

    /**
     * 执行license检查
     * @param context Context
     * @param license 授权文件
     * @return int 返回码
     */
    private int checkLicense(Context context, File license) {
        // Returns LicenseChecker's code for an existing file, which initialize compares with
        // ERROR_CODE_SUCCESS (0). A missing file gives ERROR_CODE_LICENSE_CHECK_FAILED (3).
        if (license.exists()) {
            int checkLicense = LicenseChecker.checkLicense(context,  license.getAbsolutePath());
            return checkLicense;
        }

        return ERROR_CODE_LICENSE_CHECK_FAILED;
    }

    private void copyAsset(Context context, String assetName, String outName) {
        copyAssetFile(context, assetName, outName, false);
    }

    /**
     * Copies assetName to outName in the files directory when the target is absent. It also copies
     * when override is true, or when the file's length differs from inputStream.available(). For
     * example, a 2048-byte file with a 2048-byte asset is kept unless override is set. Every
     * exception is printed and swallowed, so a failed copy is not reported to the caller.
     */
    private void copyAssetFile(Context context, String assetName, String outName, boolean override) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            byte[] readBytes = new byte[1024];

            boolean copyFile = false;
            File outFile = new File(context.getFilesDir(), outName);

            inputStream = context.getAssets().open(assetName);

            if(outFile.exists()) {
                if(override) {
                    if(outFile.exists()) {
                        copyFile = true;
                    }
                } else {
                    if(outFile.length() != inputStream.available()) {
                        copyFile = true;
                    }
                }
            } else {
                copyFile = true;
            }

            if(copyFile) {
                // The old file is deleted before writing so the copy starts from an empty file.
                outFile.delete();

                fileOutputStream = new FileOutputStream(outFile);
                int readLen;
                while((readLen = inputStream.read(readBytes)) != -1) {
                    fileOutputStream.write(readBytes,0,readLen);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private DioCreditCardRecognizer() {
    }

    /**
     * Reads accountInfo, so it must run after initialize has assigned and loaded it. authPath
     * points at the files directory where the license and data files were copied.
     */
    private InitParam buildInitParam(Context context) {
        String  sdcardPath = context.getFilesDir().getAbsolutePath();

        InitParam initParam = new InitParam();
        initParam.addParam("authPath", sdcardPath);
        initParam.addParam("autoCloudAuth",  "no");
        initParam.addParam("cloudUrl", accountInfo.getCloudUrl());
        initParam.addParam("developerKey", accountInfo.getDeveloperKey());
        initParam.addParam("appKey", accountInfo.getAppKey());

        return initParam;
    }

    public static synchronized DioCreditCardRecognizer getInstance() {
        if (instance == null) {
            instance = new DioCreditCardRecognizer();
        }
        return instance;
    }

    /*
     Finalize CYLAZO Credit Card Recognition engine
     Call this method when you don't need this anymore.
     Release after this call to use one more.

     @return
     Returns ERROR_CODE_SUCCESS(0) if this engine is exited without any error.
     Returns ERROR_CODE_FAIL(1), if any error occurs.
     */
    public int finalizeEngine() {
        // Session stop is retried up to 50 more times, 100 ms apart, which is roughly five seconds
        // at most. An interrupt ends the retries early and restores the thread's interrupt flag.
        synchronized (lock) {
            if (session != null) {
                int retryCount = 50;
                int errorCode = HciCloudOcr.hciOcrSessionStop(session);
                while(errorCode != 0 && retryCount > 0) {
                    try {
                        Thread.sleep(100);
                        retryCount -=1;
                        errorCode = HciCloudOcr.hciOcrSessionStop(session);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            // OCR and SDK release both run even if stopping the session failed.
            int errorCode = HciCloudOcr.hciOcrRelease();
            if (errorCode != 0){
                Log.e("SelvasLog", "OcrRelease return " + errorCode);
                errorCode = ERROR_CODE_FAIL;
            }

            // ORing the codes makes any nonzero result from either release collapse to
            // ERROR_CODE_FAIL. For example, OCR release failing (1) with SDK release returning 0
            // gives 1, which returns ERROR_CODE_FAIL.
            int errorCode2 = errorCode | HciCloudSys.hciRelease();
            if (errorCode2 != 0) {
                Log.e("SelvasLog", "Release return " + errorCode2);
                return ERROR_CODE_FAIL;
            }

            return errorCode2;
        }
    }

    /*
     Gets results of recognition.
     Call this method after calling {@link #recognize(Bitmap)}
     to get a result.

     @return
     Returns DioCreditCardInfo instance built from the last
     {@link #recognize} method call.
     Returns null, if recognize has not been called yet.
     */
    public DioCreditCardInfo getResult() {
        // Builds a new DioCreditCardInfo on each call, so callers get separate objects. A null
        // result text leaves that object in its default not-recognized state.
        if (recogResult == null) {
            return null;
        }
        DioCreditCardInfo result = new DioCreditCardInfo();
        String jsonResult = recogResult.getResultText();
        if (jsonResult != null) {
            Utils.parsingResult(jsonResult, result);
        }

        return result;
    }

    /*
     Initialize CYLAZO Credit Card Recognition engine
     Copies the license file and the data files in APK/assets/data
     into the application's files directory.

     @param context The context that is used widely in Android.
     @return
     returns ERROR_CODE_SUCCESS(0) if engine is initialized correctly.
     returns one of the other ERROR_CODE_* values, if any error occur.
     */
    public int initialize(Context context) {
        int errorCode = DioCreditCardRecognizer.ERROR_CODE_SUCCESS;

        // The paid license is copied when LicenseChecker reports one; otherwise the test license
        // is copied under the same name, License.data. Both copies overwrite.
        boolean isPaidLicense = LicenseChecker.isLicensed(context);
        accountInfo = AccountInfo.getInstance();
        accountInfo.loadFromAssets(context);
        if(isPaidLicense) {
            copyAssetFile(context, "License.data", "License.data", true);
        } else {
            copyAssetFile(context, "TestLicense.data", "License.data", true);
            Log.e("SelvasLog", "Set test License");
        }

        // 检查必需的数据文件并复制到应用目录下
        boolean requiredFilesVaild = true;
        try {
            // All six required names must be present before any data file is copied. Then every
            // entry in assets/data is copied with copyAsset, which skips files whose size already
            // matches.
            String assetList[] = context.getAssets().list("data");
            dataFileCheckLoop:
            for (String required : requiredFiles) {
                boolean exist = false;
                requiredCheckLoop:
                for (String each : assetList) {
                    if (required.equalsIgnoreCase(each)) {
                        exist = true;
                        break requiredCheckLoop;
                    }
                }
                if (!exist) {
                    requiredFilesVaild = false;
                    break dataFileCheckLoop;
                }
            }
            if (requiredFilesVaild == false) {
                return ERROR_CODE_FILE_NOT_FOUND;
            }
            for (String asset : assetList) {
                copyAsset(context, "data/"+asset, asset);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR_CODE_FILE_NOT_FOUND;
        }
        String sdcardPath = context.getFilesDir().getAbsolutePath();
        // 从apk包中获取授权
        File license = new File(context.getFilesDir(), "License.data");

        int licenseCheckResult = checkLicense(context, license);
        Log.e("SelvasLog", "checkLicense result: " + licenseCheckResult);
        // With a paid license, one fallback is tried by overwriting License.data with the test
        // license and checking again. Without one, the first failure returns
        // ERROR_CODE_LICENSE_CHECK_FAILED.
        if (licenseCheckResult != ERROR_CODE_SUCCESS) {
            if (isPaidLicense) {
                copyAssetFile(context, "TestLicense.data", "License.data", true);
                Log.e("SelvasLog", "Set test License 2nd");
                licenseCheckResult = checkLicense(context, license);
                if (licenseCheckResult != ERROR_CODE_SUCCESS) {
                    Log.e("SelvasLog", "license check failed");
                    return ERROR_CODE_LICENSE_CHECK_FAILED;
                }
            } else {
                Log.e("SelvasLog", "license check failed");
                return ERROR_CODE_LICENSE_CHECK_FAILED;
            }
        }
        InitParam initParam = buildInitParam(context);
        // 初始化灵云
        errorCode = HciCloudSys.hciInit(initParam.getStringConfig(), context);
        // Codes other than 0 and 101 are only logged here; the authorization check that follows
        // decides whether initialization continues.
        if (errorCode != 0 && errorCode != 101) {
            Log.e("SelvasLog", "Init error 1: " + errorCode);
        }

        // An authorization failure releases the SDK and is reported as
        // ERROR_CODE_LICENSE_CHECK_FAILED, not as the SDK's own code.
        errorCode = ensureAuthValid();
        if(errorCode != 0) {
            Log.e("SelvasLog", "auth error: " + errorCode);
            HciCloudSys.hciRelease();
            return ERROR_CODE_LICENSE_CHECK_FAILED;
        }

        // 能力初始化
        ParamProcessor initOcrJni = new OcrInitParam();
        // Local data parameters are added only when the cap key contains "local". With the default
        // ocr.local.bankcard.v7, OCR loads its data from the files directory.
        if(accountInfo.getCapKey().contains("local")) {
            initOcrJni.addParam("dataPath", sdcardPath);
            initOcrJni.addParam("initCapKeys", accountInfo.getCapKey());
            initOcrJni.addParam("fileFlag", "none");
        }
        errorCode = HciCloudOcr.hciOcrInit(initOcrJni.getStringConfig());
        if(errorCode != 0) {
            Log.e("SelvasLog","OcrInit failed : "+errorCode);
            HciCloudSys.hciRelease();
            errorCode = ERROR_CODE_NOT_INITIALIZED;
            return errorCode;
        }
        ParamProcessor processor = new OcrConfig();
        processor.addParam("capKey", accountInfo.getCapKey());
        session = new Session();

        // On a failed session start, session is reset to null and both OCR and the SDK are
        // released, so a later initialize starts from scratch.
        errorCode = HciCloudOcr.hciOcrSessionStart(processor.getStringConfig(), session);
        if (errorCode != 0) {
            Log.e("SelvasLog","OcrSessionStart Fail.config:" + errorCode + " > " + HciCloudSys.hciGetErrorInfo(errorCode));
            session = null;
            HciCloudOcr.hciOcrRelease();
            HciCloudSys.hciRelease();
            errorCode = ERROR_CODE_NOT_INITIALIZED;
            return errorCode;
        }

        return ERROR_CODE_SUCCESS;
    }

    /*
     Recognizes a credit card.
     After calling this method, the result will be gained.
     To get a result, call
     {@link #getResult()} method.

     @param bitmap The bitmap to recognize.

     @return
     returns ERROR_CODE_SUCCESS(0) if no error occurs,
     if any error occurs returns ERROR_CODE_FAIL(1).
     */
    public int recognize(Bitmap bitmap) {
        long time = System.currentTimeMillis();
        synchronized (lock) {
            // If the image cannot be set, the session is stopped and a new one is started with the
            // same cap key, so the next call has a fresh session. The start's result is not
            // checked, and this call returns ERROR_CODE_FAIL.
            int errorCode = HciCloudOcr.hciOcrSetImageByAndroidBitmap(session, bitmap);
            if (errorCode != 0) {
                Log.e("SelvasLog","OcrSetImageBuffer failed "+errorCode);
                HciCloudOcr.hciOcrSessionStop(session);
                ParamProcessor restartConfig = new OcrConfig();
                restartConfig.addParam("capKey", accountInfo.getCapKey());
                session = new Session();
                HciCloudOcr.hciOcrSessionStart(restartConfig.getStringConfig(), session);
                return ERROR_CODE_FAIL;
            }
            recogResult = new OcrRecogResult();

            int errorCode2;
            ParamProcessor processor = new OcrConfig();

            // 调用 HCI.OCR.Recog 传入图像数据。
            errorCode2 = HciCloudOcr.hciOcrRecog(session, processor.getStringConfig(), null, recogResult);
            if (errorCode2 != 0) {
                Log.e("SelvasLog","Recog failed: " + errorCode2);
                errorCode2 = ERROR_CODE_FAIL;
            }

            if (errorCode != 0) {
                Log.e("SelvasLog", "OcrSessionStop errorCode = " + errorCode);
                errorCode = ERROR_CODE_FAIL;
            }

            // Any nonzero SDK code has been mapped to ERROR_CODE_FAIL above, so the result is 0 or
            // 1.
            return errorCode | errorCode2;
        }
    }

    /**
     * Returns a fixed string; the SDK is not queried.
     */
    public String getVersion() {
        return "8.0.0.7149";
    }
}
