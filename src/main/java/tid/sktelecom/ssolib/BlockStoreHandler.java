/*
 * Keeps the SDK's restore record (device id, unified device id and access token) in the single
 * byte value that Google Play services Block Store holds for the app, next to any other JSON keys
 * that value already has. putSdkData and clearTidSdkData each read the current bytes
 * asynchronously and decode them as UTF-8. In the success callback they either rewrite only the
 * "tidSDKData" key or replace the whole value, then pass the new text to storeString, which writes
 * it without waiting. Failures go to reportError, which tries to read the offending text as a
 * TidSDKData, adds device and Play build details, and hands the JSON to the error reporter.
 */
package tid.sktelecom.ssolib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.nio.charset.Charset;

import app.security.DeviceUtils;
import app.security.SsoLog;

import org.json.JSONObject;
import org.json.JSONTokener;

class BlockStoreHandler {

    /**
     * Only checks that the trimmed text starts with "{" and ends with "}" and does not parse it,
     * so text like "{x" + "}" passes and the JSONTokener step that follows can still throw into
     * the caller's catch.
     */
    private static boolean isJsonObject(String str) {
        if(str.trim().startsWith("{") && str.trim().endsWith("}"))
            return true;
        return false;
    }

    /**
     * Stores the SDK restore data under the "tidSDKData" key of the Block Store content.
     * Failures are reported as COMMON_ERROR_BLOCK_PUT.
     */
    public static void putSdkData(final Context context, final String unifiedDeviceId, String loginId) {
        final String token = SSOInterface.getDBHandler(context).getAccessToken(loginId);
        final String deviceId = DeviceUtils.getDeviceId(context, false);
        // If any of the three values is empty, nothing is read or written and no error is
        // reported.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(unifiedDeviceId)) {
            return;
        }
        final BlockStoreData blockStoreData = new BlockStoreData(deviceId, unifiedDeviceId, token);

        // retrieveBytes completes asynchronously and only a success listener is attached, so a
        // failed retrieve leads to no write and no report.
        Task<byte[]> task = Blockstore.getClient(context).retrieveBytes();
        task.addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // Decoded as UTF-8 to match how storeString encodes.
                String existData = new String(bytes, Charset.forName("UTF8"));

                try {
                    // With an empty store, the whole value becomes BlockStoreData's JSON, shaped
                    // {"tidSDKData":{...}}.
                    if (TextUtils.isEmpty(existData)) {
                        storeString(context, blockStoreData.toJson());
                    } else if (isJsonObject(existData)) {
                        Object json = new JSONTokener(existData).nextValue();

                        // optString gives "" when the key is absent. So {"other":1} is replaced
                        // entirely by the new record, while {"other":1,"tidSDKData":{...}} keeps
                        // "other" and only the tidSDKData entry is swapped.
                        if (!(json instanceof JSONObject) || "".equals(((JSONObject) json).optString("tidSDKData"))) {
                            storeString(context, blockStoreData.toJson());
                        } else {
                            ((JSONObject) json).remove("tidSDKData");
                            ((JSONObject) json).put("tidSDKData", new JSONObject(blockStoreData.tidSDKData.toJson()));

                            storeString(context, ((JSONObject) json).toString());
                        }
                    } else {
                        // Content that is not an object, such as an array or plain text, is
                        // overwritten.
                        storeString(context, blockStoreData.toJson());
                    }
                } catch (Exception e) {
                    SsoLog.error(e.getMessage());
                    SsoErrorResult.ErrorReporter errorReporter = new SsoErrorResult.ErrorReporter(ErrorCode.COMMON_ERROR_BLOCK_PUT);
                    // The raw store text is passed as the message, so reportError will try to read
                    // it as a TidSDKData.
                    BlockStoreHandler.reportError(context, errorReporter, e, existData);
                }
            }
        });
    }

    /**
     * Replaces the whole Block Store value with the UTF-8 bytes of value and returns before the
     * store finishes; success only logs the byte count. Only exceptions thrown while building or
     * submitting the request are reported, with value as the message.
     */
    static void storeString(final Context context, final String value) {
        try {
            BlockstoreClient client = Blockstore.getClient(context);

            StoreBytesData.Builder builder = new StoreBytesData.Builder();
            builder.setBytes(value.getBytes(Charset.forName("UTF8")));

            Task<Integer> task = client.storeBytes(builder.build());
            task.addOnSuccessListener(new OnSuccessListener<Integer>() {
                @Override
                public void onSuccess(Integer numBytesStored) {
                    SsoLog.debug("BlockStore stored: " + numBytesStored + " bytes");
                }
            });
        }
        catch(Exception e) {
            SsoErrorResult.ErrorReporter errorReporter = new SsoErrorResult.ErrorReporter(ErrorCode.COMMON_ERROR_BLOCK_PUT);
            BlockStoreHandler.reportError(context, errorReporter, e, value);
        }
    }

    /**
     * Removes only the tidSDKData key and keeps other keys. Empty content leads to no write at
     * all.
     */
    public static void clearTidSdkData(final Context context) {
        Task<byte[]> task = Blockstore.getClient(context).retrieveBytes();
        task.addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                String existData = new String(bytes, Charset.forName("UTF8"));

                if(TextUtils.isEmpty(existData)) {
                    return;
                }

                try {
                    if (isJsonObject(existData)) {
                        Object json = new JSONTokener(existData).nextValue();

                        if (json instanceof JSONObject && !"".equals(((JSONObject) json).optString("tidSDKData"))) {
                            ((JSONObject) json).remove("tidSDKData");

                            storeString(context, ((JSONObject) json).toString());
                        } else {
                            // An object without that key, for example {"other":1}, is still
                            // overwritten with an empty string.
                            storeString(context, "");
                        }
                    } else {
                        storeString(context, "");
                    }
                } catch (Exception e) {
                    SsoLog.error(e.getMessage());
                    SsoErrorResult.ErrorReporter errorReporter = new SsoErrorResult.ErrorReporter(ErrorCode.COMMON_ERROR_BLOCK_PUT);
                    BlockStoreHandler.reportError(context, errorReporter, e, existData);
                }
            }
        });
    }

    /**
     * Reads errorMsg as a TidSDKData JSON object. When Gson cannot parse it, the raw text is kept
     * in errorString instead.
     */
    static void reportError(Context context, SsoErrorResult.ErrorReporter errorReport, Throwable error, String errorMsg) {
        BlockStoreData.TidSDKData tidSDKData = null;
        if(TextUtils.isEmpty(errorMsg)) {
            tidSDKData = new BlockStoreData.TidSDKData(null, null, null);
        }
        else {
            try {
                Gson gson = new Gson();
                tidSDKData = gson.fromJson(errorMsg, BlockStoreData.TidSDKData.class);
            } catch(Exception e) {
                SsoLog.error(e.getMessage());
                tidSDKData = new BlockStoreData.TidSDKData(null, null, null);
                tidSDKData.setErrorString(errorMsg);
            }
        }

        // Gson can return null, for example for whitespace-only text, and then nothing is
        // reported.
        if(tidSDKData != null) {
            tidSDKData.fillDeviceInfo(context);

            errorReport.report(context, error, tidSDKData.toJson());
        }
    }

    /**
     * Gson names the JSON key after the field, so renaming tidSDKData would change the key that
     * both handler methods read and write.
     */
    static class BlockStoreData {
        private TidSDKData tidSDKData;

        public BlockStoreData(String device_id, String unifiedDeviceId, String token) {
            this.tidSDKData = new TidSDKData(device_id, unifiedDeviceId, token);
        }

        public String toJson() {
            return new Gson().toJson(this);
        }

        static class TidSDKData {
            /**
             * These field names are the JSON keys Gson writes, so they form the stored format.
             */
            private String sdk_restore_device_id;
            private String sdk_restore_unified_device_id;
            private String sdk_restore_token;

            /**
             * The device fields stay null unless fillDeviceInfo runs, which happens only on the
             * error path. Gson omits null fields by default, so the record that is stored holds
             * just the three restore values.
             */
            private String manufacturer;
            private String model;
            private String buildNumber;
            private String versionRelease;
            private String versionSDK;
            private String storeVersion;
            private String serviceVersion;
            private String errorString;

            public TidSDKData(String deviceId, String unifiedDeviceId, String token) {
                this.sdk_restore_device_id = deviceId;
                this.sdk_restore_unified_device_id = unifiedDeviceId;
                this.sdk_restore_token = token;
            }

            public void fillDeviceInfo(Context context)
            {
                this.versionRelease = Build.VERSION.RELEASE;
                // SDK_INT is turned into a string so that every field serializes as text.
                this.versionSDK = "" + Build.VERSION.SDK_INT;
                this.manufacturer = Build.MANUFACTURER;
                this.model = Build.MODEL;
                this.buildNumber = Build.DISPLAY;

                // These lookups target the Play Store and Play services packages. If either is not
                // installed, the exception is ignored, so storeVersion may be set while
                // serviceVersion stays null.
                try {
                    this.storeVersion = context.getPackageManager().getPackageInfo("com.android.vending", 0).versionName;
                    this.serviceVersion = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }

            public void setErrorString(String errorString) {
                this.errorString = errorString;
            }

            public String getSdkRestoreDeviceId() { return this.sdk_restore_device_id; }
            public String getSdkRestoreUnifiedDeviceId() { return this.sdk_restore_unified_device_id; }
            public String getSdkRestoreToken() { return this.sdk_restore_token; }
            public String toJson() {
                return new Gson().toJson(this);
            }

            /**
             * Lists only the three restore fields, including the raw token; the device fields and
             * errorString are left out.
             */
            @Override
            public String toString()
            {
                StringBuffer sb = new StringBuffer();
                sb.append("sdk_restore_device_id:" + this.sdk_restore_device_id + ",");
                sb.append("sdk_restore_unified_device_id:" + this.sdk_restore_unified_device_id + ",");
                sb.append("sdk_restore_token:" + this.sdk_restore_token);
                return sb.toString();
            }
        }
    }
}
