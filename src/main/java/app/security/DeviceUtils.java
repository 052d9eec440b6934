/*
 * Static helpers for an SSO library on Android, covering device identity, package lookups,
 * hashing, date formatting and query-string parsing. Device IDs flow from getOrCreateDeviceId,
 * which prefers the ID held in the SSO database, to getDeviceId. getDeviceId reads the encrypted
 * "PREF_DEVICE_ID" preference and, when creation is allowed, falls back to the Android ID, saves
 * it through saveDeviceId and starts a sync of type 5. resetDeviceId and saveDeviceId write that
 * same preference key, so all three must agree on it. The hash helpers share toHex, and parseDate
 * relies on sneakyThrow to rethrow checked exceptions unchanged.
 */
package app.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;

import app.prefs.PrefsStore;
import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.manager.ServiceConnectionManager;
import tid.sktelecom.ssolib.service.SyncDelegate;

public class DeviceUtils {
    public static long parseDate(String format, String str) throws java.text.ParseException {
        try {
            // SimpleDateFormat uses the default locale and time zone. A ParseException is rethrown
            // through sneakyThrow and declared, so callers catch it.
            return new SimpleDateFormat(format).parse(str).getTime();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Reads Settings.Secure "android_id"; any exception is logged and turned into null, so callers
     * that store or concatenate the result must accept null.
     */
    private static String getAndroidId(Context context) {
        String str = null;
        try {
            return android.provider.Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Exception e) {
            SsoLog.warn(e.getMessage());
            return str;
        }
    }

    /**
     * Returns "" rather than null when the package manager has no name for the uid or throws,
     * unlike resolvePackageName, which can return null and tries getPackagesForUid first.
     */
    public static String getPackageNameForUid(Context context, int uid) {
        String str = "";
        String str2 = null;
        try {
            str2 = context.getPackageManager().getNameForUid(uid);
        } catch (Exception e) {
            SsoLog.warn(e.toString());
        }
        return str2 != null ? str2 : str;
    }

    public enum VersionPart {
        MAJOR,
        MINOR,
        BUILD
    }

    public static String getOrCreateDeviceId(Context context) {
        String storedId = SSOInterface.getDBHandler(context).getUnifiedDeviceId();
        // Only a null or empty database ID falls through to the preference store, and then with
        // creation enabled.
        if (TextUtils.isEmpty(storedId)) {
            return getDeviceId(context, true);
        }
        return storedId;
    }

    public static String resetDeviceId(Context context) {
        // Unlike saveDeviceId, this writes the Android ID without an empty check, so a null ID
        // from getAndroidId is passed to putEncrypted as it is.
        String deviceId = getAndroidId(context);
        new PrefsStore(context).putEncrypted("PREF_DEVICE_ID", deviceId);
        return deviceId;
    }

    @SuppressLint("MissingPermission")
    public static String getPlaceholder(Context context) {
        return "null";
    }

    public static String getDeviceId(final Context context, boolean createIfMissing) {
        String deviceId;
        PrefsStore prefsStore = new PrefsStore(context);
        deviceId = prefsStore.getDecrypted("PREF_DEVICE_ID", null);
        // A stored non-empty ID wins whatever createIfMissing says, so it is replaced only through
        // saveDeviceId or resetDeviceId.
        if (deviceId != null && deviceId.length() > 0) {
            return deviceId;
        }
        if (!createIfMissing) {
            return deviceId;
        }
        deviceId = getAndroidId(context);
        // Third-party apps get the Android ID but nothing is saved or synced, so each such call
        // reads it again.
        if (SSOInterface.isThirdPartyApp()) {
            return deviceId;
        }
        // saveDeviceId skips a null or empty ID, yet the sync below still starts with that value.
        DeviceUtils.saveDeviceId(context, deviceId);
        SsoLog.error("_DEVICE_ID_, deviceId 가 없고, ACME 대표앱이며 생성옵션이 true 이면 Device ID 저장 및 동기화 수행");
        // sync type 5 carries the new device id
        new ServiceConnectionManager(context, new SyncDelegate() {

            @Override
            public void syncStatus(int syncType, boolean status, String[] value) {
                SsoLog.debug("SyncTokenTask syncType=" + syncType + ", Status=" + status + ", Value=" + value);
                // The callback only logs, so a failed sync is not reported to the caller and
                // leaves the saved ID in place.
                if (syncType == 5) {
                    SsoLog.debug("_DEVICE_ID_, put new device id");
                }
            }
        }).StartSync(new Object[] { 5, deviceId });
        return deviceId;
    }

    public static String formatDate(String format, long time) {
        // The long is formatted as epoch milliseconds, because DateFormat.format(Object) accepts a
        // Number; the default locale and time zone apply as in parseDate.
        return new SimpleDateFormat(format).format(time);
    }

    public static String getVersionPart(VersionPart part) {
        // The version is split on literal dots, so "1.2.3" gives "2" for MINOR; a version with
        // fewer than three parts makes the higher indexes throw ArrayIndexOutOfBoundsException.
        String[] split = DefaultConstants.sdkVersion.split("\\.");
        switch (part) {
            case MAJOR:
                return split[0];
            case MINOR:
                return split[1];
            case BUILD:
                return split[2];
            default:
                return null;
        }
    }

    public static String sha256Hex(byte[] data) {
        String str = null;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.reset();
            str = DeviceUtils.toHex(messageDigest.digest(data));
        } catch (NoSuchAlgorithmException ignored) {
        }

        // Null only when SHA-256 is unavailable; otherwise 64 lowercase hex characters.
        return str;
    }

    public static boolean isAnyPackageInstalled(Context context, String[] names) {
        if (names == null) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        int length = names.length;
        // Stops at the first installed name; NameNotFoundException is the only signal for a
        // missing package, and other exceptions from getPackageInfo propagate.
        for (int i = 0; i < length; i++) {
            try {
                packageManager.getPackageInfo(names[i], PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                    /* nothing no op - ignore */
            }
        }
        return false;
    }

    public static byte[] getPackageSignatureHash(Context context, String packageName) {
        Context safeContext = context;
        if (safeContext == null) {
            safeContext = SSOInterface.getContext();
        }

        try {
            PackageInfo packageInfo = safeContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                // Only the first signature whose digest succeeds is hashed; if "SHA256" is
                // unavailable for every one, the loop ends and null is returned, as for a missing
                // package or any other failure.
                for (Signature signature : packageInfo.signatures) {
                    try {
                        return MessageDigest.getInstance("SHA256").digest(signature.toByteArray());
                    } catch (NoSuchAlgorithmException e) {
                        SsoLog.warn(e.toString());
                    }
                }
            }
        } catch (Exception e) {
            SsoLog.warn("PackageInfo:" + e.toString());
        }

        return null;
    }

    public static byte[] decodeBase64(String value) {
        return UrlBase64.decode(value);
    }

    private static String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // Each byte is masked to 0..255 and written as two lowercase hex digits; values below
            // 0x10 get a leading zero, so 0x0A gives "0a" and -1 gives "ff".
            if ((data[i] & 0xff) < 0x10) {
                sb.append("0");
            }
            sb.append(Long.toString(data[i] & 0xff, 16));
        }
        return sb.toString();
    }

    public static void saveDeviceId(Context context, String deviceId) {
        if (deviceId != null && deviceId.length() > 0) {
            new PrefsStore(context).putEncrypted("PREF_DEVICE_ID", deviceId);
        }
    }

    public static String deriveDeviceKey(Context context) {
        // The Android ID is joined to a fixed suffix, cut to its first 32 characters and
        // Base64-encoded, giving 44 characters with one '=' pad. An Android ID of 16 characters
        // fills half of the 32, and a null ID becomes the text "null". Changing the suffix changes
        // every derived key.
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64((getAndroidId(context) + "DEVICE_KEY_SALT_PLACEHOLDER_DO_NOT_CHANGE_THIS").substring(0, 32).getBytes()));
    }

    public static String resolvePackageName(Context context, int uid) {
        String str = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            String[] packagesForUid = packageManager.getPackagesForUid(uid);
            // With no packages for the uid, getNameForUid supplies the name instead; with a shared
            // user ID several packages share the uid, the first is chosen and the rest are only
            // logged.
            if (packagesForUid == null || packagesForUid.length <= 0) {
                str = packageManager.getNameForUid(uid);
                SsoLog.debug("[FROM UID] use 2nd method, packageName=" + str);
            } else {
                str = packagesForUid[0];
                if (packagesForUid.length > 1) {
                    SsoLog.debug("[FROM UID] shared user id=" + packageManager.getNameForUid(uid) + ", packageName=" + str);
                    int length = packagesForUid.length;
                    for (int i = 0; i < length; i++) {
                        SsoLog.debug("[FROM UID] packageName[" + i + "]=" + packagesForUid[i]);
                    }
                }
            }
        } catch (Exception e) {
            SsoLog.warn(e.toString());
        }
        return str;
    }

    /**
     * Signs argString with HmacSigner rather than decrypting it. The second key is used only when
     * DefaultConstants.getHostUrl() equals that URL exactly. Signing failures give "".
     */
    public static String decryptValue(String argString) {
        String hmacKeyBack = "DEVELOPMENT_HMAC_KEY_PLACEHOLDER";
        if (DefaultConstants.getHostUrl().equals("https://auth.sso.example")) {
            hmacKeyBack = "PRODUCTION_HMAC_KEY_PLACEHOLDER";
        }

        HmacSigner hmacSigner = new HmacSigner();
        String result;
        try {
            result = hmacSigner.sign(argString, hmacKeyBack);
        } catch (Exception e) {
            SsoLog.warn(e.toString());
            result = "";
        }

        return result;
    }

    public static String hashString(String text) {
        return sha256Hex(text.getBytes());
    }

    public static String trimOrEmpty(String value) {
        String trimmed = "";
        // Only null and the exact untrimmed text "null" map to ""; " null " is trimmed and
        // returned as "null".
        if (value == null || "null".equals(value)) {
            return trimmed;
        }

        trimmed = value.trim();
        return trimmed;
    }

    public static String getUrlEncodedDeviceName(Context context) {
        String str = null;
        String urlEncoded = null;
        try {
            // Settings.Global needs API 17; older devices and a missing setting fall back to
            // Build.MODEL.
            if (Build.VERSION.SDK_INT >= 17) {
                str = Settings.Global.getString(context.getContentResolver(), "device_name");
            }
        } catch (Exception e) {
            SsoLog.warn(e.getMessage());
        }

        if (str == null) {
            str = getModel();
        }

        try {
            // Encoded as UTF-8 form data, so "My Phone" becomes "My+Phone"; an encoding failure
            // leaves null.
            urlEncoded = URLEncoder.encode(str, "utf-8");
        } catch (Exception e) {
            SsoLog.warn(e.getMessage());
        }

        return urlEncoded;
    }

    public static Boolean isPhoneStateDenied(Context context) {
        Boolean isDenied = false;
        // Not denied when the device lacks telephony, runs below API 23 where permissions are
        // granted at install, or holds READ_PHONE_STATE (0 is PERMISSION_GRANTED).
        if (!context.getPackageManager().hasSystemFeature("android.hardware.telephony")
                || Build.VERSION.SDK_INT < 23 || androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0) {
            return isDenied;
        }

        isDenied = true;
        SsoLog.debug("READ_PHONE_STATE permission is denied.");
        return isDenied;
    }

    public static String parseQueryToJson(String url) {
        StringBuilder jsonBuilder = new StringBuilder();
        boolean isFirst = true;
        if (url != null) {
            jsonBuilder.append("{");
            // Each pair splits at its first "=", so "a=1&b=x=y" gives {"a":"1","b":"x=y"}, and a
            // parameter without "=" gets the value "". Keys and values are URL-decoded ("+"
            // becomes a space) and quoted; duplicates are written twice, and malformed percent
            // escapes throw IllegalArgumentException, which is not caught.
            for (String param : url.split("&")) {
                int equalIndex = param.indexOf("=");
                if (equalIndex >= 0) {
                    String key = param.substring(0, equalIndex);
                    String value = param.substring(equalIndex + 1);
                    if (key != null && value != null) {
                        try {
                            // isFirst puts commas only between written pairs, so a pair whose
                            // decoding fails leaves no stray comma.
                            if (!isFirst) {
                                jsonBuilder.append(",");
                            }
                            jsonBuilder.append(JSONObject.quote(URLDecoder.decode(key, "UTF-8")));
                            jsonBuilder.append(":");
                            jsonBuilder.append(JSONObject.quote(URLDecoder.decode(value, "UTF-8")));
                            isFirst = false;
                        } catch (UnsupportedEncodingException error) {
                            SsoLog.error(error.getMessage());
                        }
                    }
                } else {
                    try {
                        if (!isFirst) {
                            jsonBuilder.append(",");
                        }
                        jsonBuilder.append(JSONObject.quote(URLDecoder.decode(param, "UTF-8")));
                        jsonBuilder.append(":");
                        jsonBuilder.append("\"\"");
                        isFirst = false;
                    } catch (UnsupportedEncodingException error) {
                        SsoLog.error(error.getMessage());
                    }
                }
            }
            jsonBuilder.append("}");
        }
        return jsonBuilder.toString();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The original throwable is thrown unchanged; the RuntimeException return type lets
        // callers write "throw sneakyThrow(th)" so the compiler sees the method end there.
        throw (T) thrown;
    }
}
