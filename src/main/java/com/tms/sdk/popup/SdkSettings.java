/*
 * Stores and resolves the SDK's runtime settings through static methods. Most values are strings
 * in AppPrefs under fixed keys, with booleans kept as "Y"/"N" and numbers as decimal text. Many
 * getters fall back to DefaultConfig2 asset values or manifest metadata, then to a hard-coded
 * default. A setter and its getter meet only through the shared key name and encoding, so changing
 * either side alone breaks the pair. Lists such as the read-message list live as JSON array text
 * in JsonPrefs, and the stored session key is encrypted with the key KeyCodec builds from
 * encKeyBytes. Notification bitmaps are cached as PNG files under the app cache directory, and
 * package-manager helpers supply the label, target SDK and declared receivers.
 */
package com.tms.sdk.popup;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tms.sdk.PaddingType;
import com.tms.sdk.RatioType;
import com.tms.sdk.core.crypto.KeyCodec;
import com.tms.sdk.security.Decryptor;
import com.tms.sdk.security.Encryptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkSettings {
    /**
     * These bytes are turned into a String with the platform default charset and run through
     * KeyCodec.decode on every getCryptoKey call. The decoded result, not these raw bytes, is the
     * key that Encryptor and Decryptor receive.
     */
    private static byte[] encKeyBytes = "ENC_KEY_PLACEHOLDER".getBytes();

    /**
     * Plain pass-through getters like this one have no fallback: whatever AppPrefs returns for an
     * unset key reaches the caller unchanged.
     */
    public static String getAppUserId(Context context) {
        return AppPrefs.getString(context, "app_user_id");
    }

    public static void setAppUserId(Context context, String appUserId) {
        AppPrefs.putString(context, "app_user_id", appUserId);
    }

    public static String getCustId(Context context) {
        return AppPrefs.getString(context, "cust_id");
    }

    public static void setCustId(Context context, String custId) {
        AppPrefs.putString(context, "cust_id", custId);
    }

    public static String getUuid(Context context) {
        return AppPrefs.getString(context, "uuid");
    }

    public static void setUuid(Context context, String uuid) {
        AppPrefs.putString(context, "uuid", uuid);
    }

    /**
     * The value saved by setServerUrl wins; otherwise the "api_server_url" entry from
     * DefaultConfig2 is used. Any exception along the way yields "", so callers must treat an
     * empty URL as not configured.
     */
    public static String getServerUrl(Context context) {
        try {
            String ret = AppPrefs.getString(context, "server_url");
            if (!TextUtils.isEmpty(ret)) {
                return ret;
            }
            return DefaultConfig2.getValue(context, "api_server_url");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void setServerUrl(Context context, String serverUrl) {
        // Empty or null input is ignored rather than stored. Once a URL has been saved, this
        // setter cannot clear it, and the asset default is no longer reached.
        if (!TextUtils.isEmpty(serverUrl)) {
            AppPrefs.putString(context, "server_url", serverUrl);
        }
    }

    public static void setAppKey(Context context, String appKey) {
        AppPrefs.putString(context, "app_key", appKey);
    }

    /**
     * Uses the same two-step lookup as getServerUrl: a stored key wins, otherwise the
     * DefaultConfig2 "app_key" entry is returned as is, even if empty. Only an exception maps to
     * "".
     */
    public static String getAppKey(Context context) {
        try {
            String appKey = AppPrefs.getString(context, "app_key");
            if (TextUtils.isEmpty(appKey)) {
                appKey = DefaultConfig2.getValue(context, "app_key");
            }
            return appKey;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void setMqttFlag(Context context, boolean mqttFlag) {
        // Booleans are stored as "Y" or "N" strings across this class. Readers compare against
        // "Y", so any other stored text reads as false.
        AppPrefs.putString(context, "mqtt_flag", mqttFlag ? "Y" : "N");
    }

    /**
     * Returns the flag as a string rather than a boolean. The order is the stored value, then
     * asset "mqtt_flag", then "N"; "N" is also returned on any exception.
     */
    public static String getMqttFlag(Context context) {
        try {
            String ret = AppPrefs.getString(context, "mqtt_flag");
            if (!TextUtils.isEmpty(ret)) {
                return ret;
            }
            String mqttFlag = DefaultConfig2.getValue(context, "mqtt_flag");
            if (!TextUtils.isEmpty(mqttFlag)) {
                return mqttFlag;
            }
            return "N";
        } catch (Exception e) {
            e.printStackTrace();
            return "N";
        }
    }

    /**
     * getMqttServerUrl compares this value with "S" to pick the SSL URL; anything else, including
     * an unset value, selects the TCP URL.
     */
    public static String getPrivateProtocol(Context context) {
        return AppPrefs.getString(context, "private_protocol");
    }

    public static String getPrivateFlag(Context context) {
        return AppPrefs.getString(context, "private_flag");
    }

    public static void setGcmProjectId(Context context, String projectId) {
        // Empty ids are ignored, so a saved project id can be replaced but not cleared here.
        if (!TextUtils.isEmpty(projectId)) {
            AppPrefs.putString(context, "gcm_project_id", projectId);
        }
    }

    /**
     * Unlike getServerUrl, there is no try/catch here, so an exception from AppPrefs or
     * DefaultConfig2 reaches the caller. The asset value is returned even when empty.
     */
    public static String getGcmProjectId(Context context) {
        String ret = AppPrefs.getString(context, "gcm_project_id");
        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }
        String gcmProjectId = DefaultConfig2.getValue(context, "gcm_project_id");
        return gcmProjectId;
    }

    public static void setMqttServerUrls(Context context, String... urls) {
        // Precondition: urls must have at least two elements, index 0 for SSL and index 1 for TCP,
        // or the array access throws. An empty entry leaves that URL's stored value untouched; for
        // example, ("a", "") updates only the SSL key.
        if (!TextUtils.isEmpty(urls[0])) {
            AppPrefs.putString(context, "mqtt_server_ssl_url", urls[0]);
        }
        if (!TextUtils.isEmpty(urls[1])) {
            AppPrefs.putString(context, "mqtt_server_tcp_url", urls[1]);
        }
    }

    public static String getMqttServerUrl(Context context) {
        try {
            String ret;
            // The protocol is chosen first: "S" selects the SSL pair of keys and anything else the
            // TCP pair. Within the pair, the stored URL beats the DefaultConfig2 value, which is
            // returned even when empty.
            if ("S".equals(getPrivateProtocol(context))) {
                ret = AppPrefs.getString(context, "mqtt_server_ssl_url");
                if (!TextUtils.isEmpty(ret)) {
                    return ret;
                }
                String mqttServerUrlSsl = DefaultConfig2.getValue(context, "mqtt_server_url_ssl");
                return mqttServerUrlSsl;
            } else {
                ret = AppPrefs.getString(context, "mqtt_server_tcp_url");
                if (!TextUtils.isEmpty(ret)) {
                    return ret;
                }
                String mqttServerUrlTcp = DefaultConfig2.getValue(context, "mqtt_server_url_tcp");
                return mqttServerUrlTcp;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void setRegistrationId(Context context, String registrationId) {
        AppPrefs.putString(context, "registration_id", registrationId);
    }

    public static String getRegistrationId(Context context) {
        String token = AppPrefs.getString(context, "registration_id");
        // An unset or empty token comes back as the literal "noToken", never null or empty.
        // Callers that test for an empty string will therefore not detect a missing registration.
        if (TextUtils.isEmpty(token)) {
            token = "noToken";
        }
        return token;
    }

    public static void setTmsNotiContent(Context context, String content) {
        // Null is stored as "". getNotiContent returns that "" as is instead of falling back to
        // manifest metadata.
        AppPrefs.putString(context, "TMS_NOTI_CONTENT", null == content ? "" : content);
    }

    public static String getNotiContent(Context context) {
        String ret = AppPrefs.getString(context, "TMS_NOTI_CONTENT");
        // Only a null from AppPrefs triggers the manifest lookup of the "TMS_NOTI_CONTENT"
        // metadata. A missing or empty metadata value then yields null, while a missing package
        // yields "".
        if (ret != null) {
            return ret;
        } else {
            try {
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                ret = app.metaData == null ? null : (String) app.metaData.get("TMS_NOTI_CONTENT");
                if (TextUtils.isEmpty(ret)) {
                    return null;
                }
                return ret;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                ret = "";
                return ret;
            }
        }
    }

    public static void setNotiSound(Context context, int notiSound) {
        AppPrefs.putString(context, "TMS_SET_NOTI_SOUND", String.valueOf(notiSound));
    }

    /**
     * Unlike most getters here, manifest metadata is checked first and the stored value only when
     * the metadata gives 0. A missing metaData bundle or key makes the Integer cast or unboxing
     * throw; that is swallowed and leaves 0. Example: no metadata and stored "12345" returns
     * 12345.
     */
    public static int getNotiSoundResId(Context context) {
        int notiSoundId = 0;

        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            notiSoundId = (Integer) app.metaData.get("TMS_SET_NOTI_SOUND");
        } catch (Exception e) {
        }

        if (notiSoundId == 0) {
            String ret = AppPrefs.getString(context, "TMS_SET_NOTI_SOUND");
            if (!TextUtils.isEmpty(ret)) {
                // A stored value that is not an integer makes parseInt throw
                // NumberFormatException. That parse sits outside the try, so the exception reaches
                // the caller.
                notiSoundId = Integer.parseInt(ret);
            }
        }

        return notiSoundId;
    }

    public static void setIconResId(Context context, int iconResId) {
        AppPrefs.putString(context, "TMS_SET_ICON", String.valueOf(iconResId));
    }

    /**
     * Same precedence as getNotiSoundResId: manifest "TMS_SET_ICON" metadata wins, and the id
     * stored by setIconResId is used only when the metadata yields 0. A result of 0 means no icon
     * id was found.
     */
    public static int getIconResId(Context context) {
        int iconId = 0;

        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            iconId = (Integer) app.metaData.get("TMS_SET_ICON");
        } catch (Exception e) {
        }

        if (iconId == 0) {
            String ret = AppPrefs.getString(context, "TMS_SET_ICON");
            if (!TextUtils.isEmpty(ret)) {
                iconId = Integer.parseInt(ret);
            }
        }

        return iconId;
    }

    /**
     * Same metadata-then-prefs precedence under the "TMS_SET_LARGE_ICON" key, returning 0 when
     * neither source supplies a non-zero id.
     */
    public static int getLargeIconResId(Context context) {
        int largeIconId = 0;

        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            largeIconId = (Integer) app.metaData.get("TMS_SET_LARGE_ICON");
        } catch (Exception e) {
        }

        if (largeIconId == 0) {
            String ret = AppPrefs.getString(context, "TMS_SET_LARGE_ICON");
            if (!TextUtils.isEmpty(ret)) {
                largeIconId = Integer.parseInt(ret);
            }
        }

        return largeIconId;
    }

    public static void setNotiBack(Context context, int notiBack) {
        // 0 is stored as "", which getNotiBackColor treats as unset before falling through to
        // manifest metadata. A colour int of 0 therefore cannot be saved as a colour.
        AppPrefs.putString(context, "TMS_NOTI_BACK", 0 == notiBack ? "" : String.valueOf(notiBack));
    }

    public static String getNotiBackColor(Context context) {
        String notiBackColor = "";

        try {
            String ret = AppPrefs.getString(context, "TMS_NOTI_BACK");
            // A stored non-numeric string makes parseInt throw NumberFormatException. The catch
            // below covers only NameNotFoundException, so that exception reaches the caller.
            if (!TextUtils.isEmpty(ret)) {
                int noti_back = Integer.parseInt(ret);
                // The stored ARGB int is masked to its low 24 bits, dropping alpha, and printed as
                // six upper-case hex digits. Example: -65536 (0xFFFF0000) becomes "#FF0000", and
                // 255 becomes "#0000FF".
                notiBackColor = String.format("#%06X", noti_back & 0xFFFFFF);
            } else {
                // Metadata must already hold a colour string; it is returned without the
                // formatting above. A missing metaData bundle or key yields "".
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                notiBackColor = app.metaData == null ? null : (String) app.metaData.get("TMS_NOTI_BACK");
                if (TextUtils.isEmpty(notiBackColor)) {
                    notiBackColor = "";
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            notiBackColor = "";
        }

        return notiBackColor;
    }

    /**
     * Colours are stored as decimal ARGB ints. parseInt throws on a null, empty or non-numeric
     * value, and the catch then returns the default, here opaque black.
     */
    public static int getLeftButtonTextColor(Context context) {
        String ret = AppPrefs.getString(context, "leftButtonTextColor");
        try {
            return Integer.parseInt(ret);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    public static int getLeftButtonBackgroundColor(Context context) {
        String ret = AppPrefs.getString(context, "leftButtonBackgroundColor");
        try {
            return Integer.parseInt(ret);
        } catch (Exception e) {
            // The default button background is opaque light grey, 0xFFE0E0E0 in ARGB, and the same
            // default serves the right button.
            return 0xFFE0E0E0;
        }
    }

    public static int getRightButtonTextColor(Context context) {
        String ret = AppPrefs.getString(context, "rightButtonTextColor");
        try {
            return Integer.parseInt(ret);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    public static int getRightButtonBackgroundColor(Context context) {
        String ret = AppPrefs.getString(context, "rightButtonBackgroundColor");
        try {
            return Integer.parseInt(ret);
        } catch (Exception e) {
            return 0xFFE0E0E0;
        }
    }

    public static int getTitleTextColor(Context context) {
        String ret = AppPrefs.getString(context, "titleTextColor");
        try {
            return Integer.parseInt(ret);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    public static int getContentTextColor(Context context) {
        String ret = AppPrefs.getString(context, "contentTextColor");
        try {
            return Integer.parseInt(ret);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    /**
     * Text sizes use the same parse-or-default pattern: any unset or unparsable value gives 20 for
     * the title and 16 for the content.
     */
    public static int getTitleTextSize(Context context) {
        String ret = AppPrefs.getString(context, "titleTextSize");
        try {
            return Integer.parseInt(ret);
        } catch (Exception e) {
            return 20;
        }
    }

    public static int getContentTextSize(Context context) {
        String ret = AppPrefs.getString(context, "contentTextSize");
        try {
            return Integer.parseInt(ret);
        } catch (Exception e) {
            return 16;
        }
    }

    public static int getBackgroundColor(Context context) {
        String ret = AppPrefs.getString(context, "backgroundColor");
        try {
            return Integer.parseInt(ret);
        } catch (Exception e) {
            return Color.WHITE;
        }
    }

    /**
     * Falls back to 1 when the value is unset or not an integer.
     */
    public static int getCornerStyle(Context context) {
        String ret = AppPrefs.getString(context, "cornerStyle");
        try {
            return Integer.parseInt(ret);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Button texts and receiver names have no default, so callers get whatever AppPrefs returns
     * for an unset key.
     */
    public static String getLeftButtonText(Context context) {
        return AppPrefs.getString(context, "leftButtonText");
    }

    public static String getRightButtonText(Context context) {
        return AppPrefs.getString(context, "rightButtonText");
    }

    public static String getLeftButtonClickListenerReceiver(Context context) {
        return AppPrefs.getString(context, "leftButtonClickListenerReceiver");
    }

    public static String getRightButtonClickListenerReceiver(Context context) {
        return AppPrefs.getString(context, "rightButtonClickListenerReceiver");
    }

    public static int getNetworkTimeout(Context context) {
        // The order is the stored value, then asset "network_time_out", then 15000. Both strings
        // are read up front even when the first wins, and only the asset value is checked for <=
        // 0. Example: stored empty and asset "-5" gives 15000; stored "abc" throws inside the try,
        // logs, and keeps 15000.
        int ret = 15000;
        String timeout = AppPrefs.getString(context, "networkTimeout");
        String networkTimeoutFromAssets = DefaultConfig2.getValue(context, "network_time_out");
        try {
            if (!TextUtils.isEmpty(timeout)) {
                ret = Integer.parseInt(timeout);
            } else if (!TextUtils.isEmpty(networkTimeoutFromAssets)) {
                ret = Integer.parseInt(networkTimeoutFromAssets);
                if (ret <= 0) {
                    Logger.debug("networkTimeout must be > 0");
                    ret = 15000;
                }
            }
        } catch (NumberFormatException e) {
            Logger.debug("networkTimeout must be Integer");
        }

        return ret;
    }

    public static float getNetworkBackoffMultiplier(Context context) {
        // Follows the same order as getNetworkTimeout, with 2.0 as the default. The test is !(ret
        // > 0), so NaN also resets: asset "NaN" parses to NaN, fails ret > 0, and becomes 2.0.
        // Stored values are not range-checked.
        float ret = 2.0f;
        String multiplier = AppPrefs.getString(context, "networkBackoffMultiplier");
        String networkBackoffMultiFromAssets = DefaultConfig2.getValue(context, "network_back_off_multiplier");
        try {
            if (!TextUtils.isEmpty(multiplier)) {
                ret = Float.parseFloat(multiplier);
            } else if (!TextUtils.isEmpty(networkBackoffMultiFromAssets)) {
                ret = Float.parseFloat(networkBackoffMultiFromAssets);
                if (!(ret > 0.0f)) {
                    Logger.debug("networkBackoffMultiplier must be > 0");
                    ret = 2.0f;
                }
            }
        } catch (NumberFormatException e) {
            Logger.debug("networkBackoffMultiplier must be Float");
        }

        return ret;
    }

    public static int getNetworkRetryCount(Context context) {
        // The default is 0. An asset value of 0 or below logs and resets to 0, so "0" still logs
        // the message. Stored values are used without a range check, so a stored "-3" is returned
        // as -3.
        int ret = 0;
        String retryCount = AppPrefs.getString(context, "networkRetryCount");
        String networkRetryCntFromAssets = DefaultConfig2.getValue(context, "network_retry_count");
        try {
            if (!TextUtils.isEmpty(retryCount)) {
                ret = Integer.parseInt(retryCount);
            } else if (!TextUtils.isEmpty(networkRetryCntFromAssets)) {
                ret = Integer.parseInt(networkRetryCntFromAssets);
                if (ret <= 0) {
                    Logger.debug("networkRetryCount must be > 0");
                    ret = 0;
                }
            }
        } catch (NumberFormatException e) {
            Logger.debug("networkRetryCount must be Integer");
        }

        return ret;
    }

    public static boolean isNetworkDuplicateRequestEnabled(Context context) {
        String flag = AppPrefs.getString(context, "networkPreventDuplicatedRequestEnabled");
        // Only an explicit stored "Y" enables the duplicate-request guard; there is no asset
        // fallback.
        if (TextUtils.isEmpty(flag)) {
            return false;
        } else {
            return "Y".equals(flag);
        }
    }

    public static int getNetworkDuplicateRequestInterval(Context context) {
        String interval = AppPrefs.getString(context, "networkPreventDuplicatedRequestMinimumInterval");
        // There is no try here: a stored non-integer makes parseInt throw NumberFormatException to
        // the caller. An unset value gives 500.
        if (!TextUtils.isEmpty(interval)) {
            return Integer.parseInt(interval);
        } else {
            return 500;
        }
    }

    /**
     * These dialog flags read "Y" as true and everything else, including unset, as false, with no
     * asset fallback.
     */
    public static boolean isCancellable(Context context) {
        String cancellable = AppPrefs.getString(context, "isCancellable");
        return "Y".equals(cancellable);
    }

    public static boolean isDimOnOutside(Context context) {
        String dimOutside = AppPrefs.getString(context, "isDimOnOutside");
        return "Y".equals(dimOutside);
    }

    public static boolean hasTransition(Context context) {
        String transition = AppPrefs.getString(context, "hasTransition");
        return "Y".equals(transition);
    }

    public static boolean hasShadow(Context context) {
        String shadow = AppPrefs.getString(context, "hasShadow");
        return "Y".equals(shadow);
    }

    public static boolean isShowOnLockScreen(Context context) {
        String show_on_lock_screen = AppPrefs.getString(context, "showOnLockScreen");
        return "Y".equals(show_on_lock_screen);
    }

    public static String getTmsUuidEnabled(Context context) {
        // Reads only DefaultConfig2, never AppPrefs, and returns the raw string. It returns "Y"
        // when the entry is missing or empty, and also on any exception.
        String tms_uuid_enabled = "Y";

        try {
            String config_tms_uuid_enabled = DefaultConfig2.getValue(context, "enable_TmsUUID");
            if (null != config_tms_uuid_enabled && config_tms_uuid_enabled.length() > 0) {
                tms_uuid_enabled = config_tms_uuid_enabled;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return "Y";
        }

        return tms_uuid_enabled;
    }

    public static boolean isBigTextMode(Context context) {
        // Uses a three-level lookup: stored value, then asset "big_text_mode", then "Y". An app
        // that configures nothing therefore gets big text mode on.
        String bigTextMode = AppPrefs.getString(context, "big_text_mode");

        if (TextUtils.isEmpty(bigTextMode))
            bigTextMode = DefaultConfig2.getValue(context, "big_text_mode");

        if (TextUtils.isEmpty(bigTextMode))
            bigTextMode = "Y";

        return "Y".equals(bigTextMode);
    }

    public static String getRightButtonClickListenerAction(Context context) {
        // Falls back to a fixed broadcast action for the dialog's right button when none is
        // stored.
        String ret = AppPrefs.getString(context, "rightButtonClickListenerAction");
        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }
        return "sdk.defaultdialog.click.right";
    }

    public static String getLeftButtonClickListenerAction(Context context) {
        String ret = AppPrefs.getString(context, "leftButtonClickListenerAction");
        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }
        return "sdk.defaultdialog.click.left";
    }

    /**
     * Lock and license flags are stored and returned verbatim, with no default or asset fallback.
     */
    public static void setSdkLockFlag(Context context, String flag) {
        AppPrefs.putString(context, "sdk_lock_flag", flag);
    }

    public static String getSdkLockFlag(Context context) {
        return AppPrefs.getString(context, "sdk_lock_flag");
    }

    public static void setLicenseFlag(Context context, String flag) {
        AppPrefs.putString(context, "license_flag", flag);
    }

    public static String getLicenseFlag(Context context) {
        return AppPrefs.getString(context, "license_flag");
    }

    public static void setNotiOrPopupSetting(Context context, Boolean isPopup) {
        // isPopup is unboxed, so a null Boolean throws NullPointerException before anything is
        // stored.
        AppPrefs.putString(context, "notiorpopup_setting", isPopup ? "Y" : "N");
    }

    public static Boolean getNotiOrPopupSetting(Context context) {
        String isPopup = AppPrefs.getString(context, "notiorpopup_setting");
        return "Y".equals(isPopup);
    }

    public static void setPopupActivityEnabled(Context context, Boolean isUsePopupActivity) {
        // Same unboxing rule as setNotiOrPopupSetting: a null Boolean throws instead of storing
        // "N".
        AppPrefs.putString(context, "ispopup_activity", isUsePopupActivity ? "Y" : "N");
    }

    public static boolean isPopupActivityEnabled(Context context) {
        String isPopup = AppPrefs.getString(context, "ispopup_activity");
        if (TextUtils.isEmpty(isPopup))
            return false;
        return "Y".equals(isPopup);
    }

    public static void setPushPopupActivity(Context context, Class cls) {
        // A null class is ignored and leaves any earlier stored name in place; otherwise the
        // canonical name is stored.
        if (null != cls)
            AppPrefs.putString(context, "push_popup_activity", cls.getCanonicalName());
    }

    public static String getPushPopupActivity(Context context) {
        // The stored name wins; otherwise the asset "push_popup_activity" value is returned as is,
        // possibly null or empty.
        String className = AppPrefs.getString(context, "push_popup_activity");
        if (!TextUtils.isEmpty(className)) {
            return className;
        } else {
            className = DefaultConfig2.getValue(context, "push_popup_activity");
            return className;
        }
    }

    public static void setBigTextMode(Context context, boolean bigTextMode) {
        AppPrefs.putString(context, "big_text_mode", bigTextMode ? "Y" : "N");
    }

    public static void setNotificationClickActivityUseBackStack(Context context, boolean useBackStack) {
        AppPrefs.putString(context, "NotificationClickActivityUseBackStack", useBackStack ? "Y" : "N");
    }

    public static boolean isNotificationClickActivityUseBackStack(Context context) {
        // Order is stored flag, then asset "push_click_activity_backstack", then false. An
        // explicit stored "N" ends the lookup, so the asset value cannot override it.
        String useBackStack = AppPrefs.getString(context, "NotificationClickActivityUseBackStack");
        if (!TextUtils.isEmpty(useBackStack))
            return "Y".equals(useBackStack);
        else {
            useBackStack = DefaultConfig2.getValue(context, "push_click_activity_backstack");
            if (!TextUtils.isEmpty(useBackStack))
                return "Y".equals(useBackStack);
            else
                return false;
        }
    }

    public static void setNotificationClickActivityFlags(Context context, int flags) {
        // Flags are stored as signed decimal text; for example, 0x10000000 becomes "268435456".
        // The getter hands back this string and leaves parsing to the caller.
        String flagsValue = String.format("%d", flags);
        AppPrefs.putString(context, "NotificationClickActivityFlags", flagsValue);
    }

    public static String getNotificationClickActivityFlags(Context context) {
        // Order is stored flags, then asset "push_click_activity_flag", then "" when neither is
        // set.
        String flagsValue = AppPrefs.getString(context, "NotificationClickActivityFlags");
        if (!TextUtils.isEmpty(flagsValue)) {
            return flagsValue;
        } else {
            flagsValue = DefaultConfig2.getValue(context, "push_click_activity_flag");
            if (!TextUtils.isEmpty(flagsValue))
                return flagsValue;
            else
                return "";
        }
    }

    public static void setNotificationClickActivityFlagsEnabled(Context context, boolean enabled) {
        AppPrefs.putString(context, "NotificationClickActivityFlagsEnable", enabled ? "Y" : "N");
    }

    public static boolean isClickActivityFlagsEnabled(Context context) {
        // Same stored-then-asset order under "push_click_activity_flag_enable", with false when
        // both are empty.
        String enabled = AppPrefs.getString(context, "NotificationClickActivityFlagsEnable");
        if (!TextUtils.isEmpty(enabled))
            return "Y".equals(enabled);
        else {
            enabled = DefaultConfig2.getValue(context, "push_click_activity_flag_enable");
            if (!TextUtils.isEmpty(enabled))
                return "Y".equals(enabled);
            else
                return false;
        }
    }

    public static void setNotificationClickActivityClass(Context context, Class activityClass) {
        // A null class stores "". The getter treats "" as unset, so passing null brings back the
        // asset value, or null.
        String className = "";
        if (null != activityClass) {
            className = activityClass.getCanonicalName();
        }
        AppPrefs.putString(context, "NotificationClickActivityClass", className);
    }

    public static String getNotificationClickActivityClass(Context context) {
        // Returns null, not "", when neither prefs nor the asset names a class. This differs from
        // the neighbouring getters that end in "".
        String className = AppPrefs.getString(context, "NotificationClickActivityClass");
        if (!TextUtils.isEmpty(className)) {
            return className;
        } else {
            className = DefaultConfig2.getValue(context, "push_click_activity_class");
            if (!TextUtils.isEmpty(className))
                return className;
            else
                return null;
        }
    }

    public static void setNotificationClickActivityAction(Context context, String action) {
        // Empty actions are ignored, so a stored action can be replaced but not cleared through
        // this setter.
        if (!TextUtils.isEmpty(action)) {
            AppPrefs.putString(context, "NotificationClickActivityAction", action);
        }
    }

    public static String getNotificationClickActivityAction(Context context) {
        // The final default appends the package name. For example, package "com.example.app" gives
        // "com.tms.sdk.push.clickActivity.com.example.app", which keeps the action distinct for
        // each app on the device.
        String action = AppPrefs.getString(context, "NotificationClickActivityAction");
        if (!TextUtils.isEmpty(action)) {
            return action;
        } else {
            action = DefaultConfig2.getValue(context, "push_click_activity_action");
            if (!TextUtils.isEmpty(action))
                return action;
            else
                return "com.tms.sdk.push.clickActivity." + context.getPackageName();
        }
    }

    public static void setPushReceiverClass(Context context, Class receiverClass) {
        // A null class is ignored; a non-null one is stored by canonical name.
        if (null != receiverClass)
            AppPrefs.putString(context, "push_receiver_class", receiverClass.getCanonicalName());
    }

    public static String getPushReceiverClass(Context context) {
        // The stored name wins; otherwise the asset "push_receiver_class" value is returned
        // unchanged, even if null or empty.
        String className = AppPrefs.getString(context, "push_receiver_class");
        if (!TextUtils.isEmpty(className)) {
            return className;
        } else {
            className = DefaultConfig2.getValue(context, "push_receiver_class");
            return className;
        }
    }

    public static void setPushReceiverAction(Context context, String action) {
        if (!TextUtils.isEmpty(action)) {
            AppPrefs.putString(context, "push_receiver_action", action);
        }
    }

    public static String getPushReceiverAction(Context context) {
        // Same three-step pattern: stored value, then asset "push_receiver_action", then
        // "com.tms.sdk.push." plus the package name.
        String action = AppPrefs.getString(context, "push_receiver_action");
        if (!TextUtils.isEmpty(action)) {
            return action;
        } else {
            action = DefaultConfig2.getValue(context, "push_receiver_action");
            if (!TextUtils.isEmpty(action))
                return action;
            else
                return "com.tms.sdk.push." + context.getPackageName();
        }
    }

    public static void setNotiGroupFlag(Context context, boolean notiGroupFlag) {
        AppPrefs.putString(context, "noti_group_flag", notiGroupFlag ? "Y" : "N");
    }

    public static boolean isNotiGroupEnabled(Context context) {
        // Defaults to true when neither a stored value nor asset "noti_group_flag" is set. An
        // explicit stored "N" turns grouping off regardless of the asset.
        String notiGroupFlag = AppPrefs.getString(context, "noti_group_flag");
        if (!TextUtils.isEmpty(notiGroupFlag))
            return "Y".equals(notiGroupFlag);
        else {
            notiGroupFlag = DefaultConfig2.getValue(context, "noti_group_flag");
            if (!TextUtils.isEmpty(notiGroupFlag))
                return "Y".equals(notiGroupFlag);
            else
                return true;
        }
    }

    public static void setNotiReceiverClass(Context context, Class receiverClass) {
        if (null != receiverClass)
            AppPrefs.putString(context, "noti_receiver_class", receiverClass.getCanonicalName());
    }

    public static String getNotiReceiverClass(Context context) {
        // The stored name wins; otherwise the asset "noti_receiver_class" value is returned
        // unchanged.
        String className = AppPrefs.getString(context, "noti_receiver_class");
        if (!TextUtils.isEmpty(className)) {
            return className;
        } else {
            className = DefaultConfig2.getValue(context, "noti_receiver_class");
            return className;
        }
    }

    public static void setNotiReceiverAction(Context context, String action) {
        if (!TextUtils.isEmpty(action)) {
            AppPrefs.putString(context, "noti_receiver_action", action);
        }
    }

    public static String getNotiReceiverAction(Context context) {
        // Uses four steps: stored value, asset "noti_receiver_action", asset "noti_receiver", then
        // "com.tms.sdk.click." plus the package name. The first non-empty one wins.
        String action = AppPrefs.getString(context, "noti_receiver_action");
        if (!TextUtils.isEmpty(action)) {
            return action;
        } else {
            action = DefaultConfig2.getValue(context, "noti_receiver_action");
            if (!TextUtils.isEmpty(action)) {
                return action;
            } else {
                action = DefaultConfig2.getValue(context, "noti_receiver");
                if (!TextUtils.isEmpty(action)) {
                    return action;
                } else {
                    return "com.tms.sdk.click." + context.getPackageName();
                }
            }
        }
    }

    public static void setNotificationInterceptorReceiver(Context context, Class receiverClass) {
        if (null != receiverClass)
            AppPrefs.putString(context, "notificationInterceptorReceiver", receiverClass.getCanonicalName());
    }

    public static String getNotificationInterceptorReceiver(Context context) {
        // There is no asset fallback: unset or empty returns "", which callers must read as no
        // interceptor.
        String className = AppPrefs.getString(context, "notificationInterceptorReceiver");
        if (!TextUtils.isEmpty(className)) {
            return className;
        } else {
            className = "";
            return className;
        }
    }

    public static void setNotificationInterceptorAction(Context context, String action) {
        if (!TextUtils.isEmpty(action)) {
            AppPrefs.putString(context, "notificationInterceptorAction", action);
        }
    }

    public static String getNotificationInterceptorAction(Context context) {
        // Falls back to "com.tms.sdk.push.interceptor." plus the package name when no action is
        // stored.
        String action = AppPrefs.getString(context, "notificationInterceptorAction");
        if (!TextUtils.isEmpty(action)) {
            return action;
        } else {
            return "com.tms.sdk.push.interceptor." + context.getPackageName();
        }
    }

    public static void setScreenWakeupEnabled(Context context, boolean screenWakeupFlag) {
        AppPrefs.putString(context, "screen_wakeup_flag", screenWakeupFlag ? "Y" : "N");
    }

    public static boolean isScreenWakeupEnabled(Context context) {
        // Order is stored flag, then asset "screen_wakeup_flag", then true, so waking the screen
        // is on unless configured otherwise.
        String screenWakeupFlag = AppPrefs.getString(context, "screen_wakeup_flag");
        if (!TextUtils.isEmpty(screenWakeupFlag))
            return "Y".equals(screenWakeupFlag);
        else {
            screenWakeupFlag = DefaultConfig2.getValue(context, "screen_wakeup_flag");
            if (!TextUtils.isEmpty(screenWakeupFlag))
                return "Y".equals(screenWakeupFlag);
            else
                return true;
        }
    }

    public static int getNotificationImportance(Context context) {
        // The default is 4, the value of NotificationManager.IMPORTANCE_HIGH. Non-integer stored
        // text is swallowed by the catch and keeps 4.
        String importance = AppPrefs.getString(context, "notification_importance");
        int ret = 4;
        try {
            if (!TextUtils.isEmpty(importance)) {
                ret = Integer.parseInt(importance);
            }
        } catch (Exception e) {
        }

        return ret;
    }

    public static void setNotificationImportance(Context context, int importance) {
        AppPrefs.putString(context, "notification_importance", String.valueOf(importance));
    }

    public static void setCanModifyNotificationChannelByUser(Context context, boolean flag) {
        AppPrefs.putString(context, "can_modify_notification_channel_by_user", flag ? "Y" : "N");
    }

    public static boolean canModifyNotificationChannelByUser(Context context) {
        // Only a stored "Y" allows changes; unset means false.
        String modify = AppPrefs.getString(context, "can_modify_notification_channel_by_user");
        if (!TextUtils.isEmpty(modify)) {
            return modify.equals("Y");
        }
        return false;
    }

    public static boolean isLauncherBadgeEnabled(Context context) {
        // Launcher badge defaults differ: enabled defaults to false, auto clear to true and auto
        // update to false. None of the three reads the asset config.
        String enabled = AppPrefs.getString(context, "launcher_badge_enabled");
        if (!TextUtils.isEmpty(enabled))
            return "Y".equals(enabled);
        else {
            return false;
        }
    }

    public static boolean isLauncherBadgeAutoClearEnabled(Context context) {
        String autoClear = AppPrefs.getString(context, "launcher_badge_auto_clear_enabled");
        if (!TextUtils.isEmpty(autoClear)) {
            return "Y".equals(autoClear);
        } else {
            return true;
        }
    }

    public static boolean isLauncherBadgeAutoUpdateEnabled(Context context) {
        String autoUpdate = AppPrefs.getString(context, "launcher_badge_auto_update_enabled");
        if (!TextUtils.isEmpty(autoUpdate)) {
            return "Y".equals(autoUpdate);
        } else {
            return false;
        }
    }

    public static boolean isBadgeEnabled(Context context) {
        // Order is stored flag, then asset "noti_o_badge", then false.
        String badge = AppPrefs.getString(context, "noti_o_badge");
        if (!TextUtils.isEmpty(badge))
            return "Y".equals(badge);
        else {
            badge = DefaultConfig2.getValue(context, "noti_o_badge");
            if (!TextUtils.isEmpty(badge))
                return "Y".equals(badge);
            else
                return false;
        }
    }

    public static void setNotificationChannelName(Context context, String notificationChannelName) {
        // Only null is rejected; "" is stored. The getter then treats "" as unset and returns the
        // app label, so passing "" resets the name to its default.
        if (null != notificationChannelName) {
            AppPrefs.putString(context, "notification_channel_name", notificationChannelName);
        }
    }

    public static String getNotificationChannelName(Context context) {
        // Falls back to getAppLabel, which itself falls back to the package name.
        String notificationChannelName = AppPrefs.getString(context, "notification_channel_name");
        if (!TextUtils.isEmpty(notificationChannelName)) {
            return notificationChannelName;
        } else {
            return getAppLabel(context);
        }
    }

    public static void setNotificationChannelDescription(Context context, String notificationChannelDescription) {
        if (null != notificationChannelDescription) {
            AppPrefs.putString(context, "notification_channel_description", notificationChannelDescription);
        }
    }

    public static String getNotificationChannelDescription(Context context) {
        // Returns the raw stored value with no fallback, unlike the channel name.
        String notificationChannelDescription = AppPrefs.getString(context, "notification_channel_description");
        return notificationChannelDescription;
    }

    public static void setNotificationChannelMutedName(Context context, String notificationChannelMutedName) {
        if (null != notificationChannelMutedName) {
            AppPrefs.putString(context, "notification_channel_muted_name", notificationChannelMutedName);
        }
    }

    public static String getNotificationChannelMutedName(Context context) {
        String notificationChannelMutedName = AppPrefs.getString(context, "notification_channel_muted_name");
        // An empty or unset value returns a fixed Korean label as the muted channel's default
        // name.
        if (!TextUtils.isEmpty(notificationChannelMutedName)) {
            return notificationChannelMutedName;
        } else {
            return "무음 알림";
        }
    }

    public static void setNotificationChannelMutedDescription(Context context, String notificationChannelMutedDescription) {
        if (null != notificationChannelMutedDescription) {
            AppPrefs.putString(context, "notification_channel_muted_description", notificationChannelMutedDescription);
        }
    }

    public static String getNotificationChannelMutedDescription(Context context) {
        String notificationChannelMutedDescription = AppPrefs.getString(context, "notification_channel_muted_description");
        return notificationChannelMutedDescription;
    }

    public static void setNotificationShowThumbnail(Context context, boolean notificationShowThumbnail) {
        AppPrefs.putString(context, "notification_show_thumbnail", notificationShowThumbnail ? "Y" : "N");
    }

    public static boolean isNotificationShowThumbnail(Context context) {
        String notificationShowThumbnail = AppPrefs.getString(context, "notification_show_thumbnail");
        // Only an explicit "Y" shows thumbnails; unset means false. The when-expanded variants
        // below default to true instead.
        return "Y".equals(notificationShowThumbnail);
    }

    public static void setNotificationShowThumbnailWhenExpanded(Context context, boolean notificationShowThumbnailWhenExpanded) {
        AppPrefs.putString(context, "notification_show_thumbnail_when_expanded", notificationShowThumbnailWhenExpanded ? "Y" : "N");
    }

    public static boolean isNotificationShowThumbnailWhenExpanded(Context context) {
        String notificationShowThumbnailWhenExpanded = AppPrefs.getString(context, "notification_show_thumbnail_when_expanded");
        // An unset value means true, so the expanded thumbnail shows unless "N" was stored.
        if (TextUtils.isEmpty(notificationShowThumbnailWhenExpanded))
            return true;
        else
            return "Y".equals(notificationShowThumbnailWhenExpanded);
    }

    public static void setNotificationShowLargeIconWhenExpanded(Context context, boolean notificationShowLargeIconWhenExpanded) {
        AppPrefs.putString(context, "notification_show_large_icon_when_expanded", notificationShowLargeIconWhenExpanded ? "Y" : "N");
    }

    public static boolean isNotificationShowLargeIconWhenExpanded(Context context) {
        String notificationShowLargeIconWhenExpanded = AppPrefs.getString(context, "notification_show_large_icon_when_expanded");
        if (TextUtils.isEmpty(notificationShowLargeIconWhenExpanded))
            return true;
        else
            return "Y".equals(notificationShowLargeIconWhenExpanded);
    }

    public static void setExpandedRatioType(Context context, int notificationExpandedRatioType) {
        // Stores an enum ordinal. getExpandedRatioType maps it back by comparing it with RatioType
        // ordinals, so callers pass ratioType.ordinal(), and reordering the enum changes the
        // meaning of saved numbers.
        AppPrefs.putString(context, "notification_expanded_ratio_type", String.valueOf(notificationExpandedRatioType));
    }

    public static RatioType getExpandedRatioType(Context context) {
        // Unset, non-numeric or out-of-range values such as -1 all yield FIXED.
        RatioType expandedImageRation = RatioType.FIXED;
        String notificationExpandedRatioType = AppPrefs.getString(context, "notification_expanded_ratio_type");
        try {
            if (TextUtils.isEmpty(notificationExpandedRatioType))
                return expandedImageRation;

            int type = Integer.parseInt(notificationExpandedRatioType);
            // The loop scans the enum for a matching ordinal. If none matches, control falls past
            // the loop to the default.
            for (RatioType ratioType : RatioType.values()) {
                if (ratioType.ordinal() == type)
                    return ratioType;
            }
        } catch (Exception e) {
            return expandedImageRation;
        }

        return expandedImageRation;
    }

    public static void setExpandedPaddingType(Context context, int notificationExpandedPaddingType) {
        AppPrefs.putString(context, "notification_expanded_padding_type", String.valueOf(notificationExpandedPaddingType));
    }

    public static PaddingType getExpandedPaddingType(Context context) {
        // Uses the same ordinal mapping as getExpandedRatioType, with HAS_PADDING as the default
        // for unset, unparsable or unmatched values.
        PaddingType expandedImagePadding = PaddingType.HAS_PADDING;
        String notificationExpandedPaddingType = AppPrefs.getString(context, "notification_expanded_padding_type");
        try {
            if (TextUtils.isEmpty(notificationExpandedPaddingType))
                return expandedImagePadding;

            int type = Integer.parseInt(notificationExpandedPaddingType);
            for (PaddingType paddingType : PaddingType.values()) {
                if (paddingType.ordinal() == type)
                    return paddingType;
            }
        } catch (Exception e) {
            return expandedImagePadding;
        }

        return expandedImagePadding;
    }

    public static void setExpandedImageScale(Context context, int notificationExpandedImageScaleType) {
        AppPrefs.putString(context, "notification_expanded_image_scale_type", String.valueOf(notificationExpandedImageScaleType));
    }

    public static ImageView.ScaleType getExpandedImageScaleType(Context context) {
        // Uses the same ordinal mapping over ImageView.ScaleType.values(), defaulting to
        // CENTER_CROP. The platform enum's order decides which number means which scale type.
        ImageView.ScaleType expandedImageScale = ImageView.ScaleType.CENTER_CROP;
        try {
            String notificationExpandedImageScaleType = AppPrefs.getString(context, "notification_expanded_image_scale_type");
            if (TextUtils.isEmpty(notificationExpandedImageScaleType))
                return expandedImageScale;

            int type = Integer.parseInt(notificationExpandedImageScaleType);
            for (ImageView.ScaleType scaleType : ImageView.ScaleType.values()) {
                if (scaleType.ordinal() == type)
                    return scaleType;
            }
        } catch (Exception e) {
            return expandedImageScale;
        }

        return expandedImageScale;
    }

    public static void setNotificationUseCustomLayout(Context context, boolean notificationUseCustomLayout) {
        AppPrefs.putString(context, "notification_use_custom_layout", notificationUseCustomLayout ? "Y" : "N");
    }

    public static boolean isNotificationUseCustomLayout(Context context) {
        String notificationUseCustomLayout = AppPrefs.getString(context, "notification_use_custom_layout");
        if (TextUtils.isEmpty(notificationUseCustomLayout))
            return false;
        else
            return "Y".equals(notificationUseCustomLayout);
    }

    public static void setNotificationPriority(Context context, int notificationPriority) {
        AppPrefs.putString(context, "notification_priority", String.valueOf(notificationPriority));
    }

    public static void setNotificationStackable(Context context, boolean notificationStackable) {
        AppPrefs.putString(context, "notification_stackable", notificationStackable ? "Y" : "N");
    }

    public static boolean isNotificationStackable(Context context) {
        // Shares the asset key "noti_group_flag" with isNotiGroupEnabled, so with nothing stored
        // both follow the same asset setting. The default is true.
        String notificationStackable = AppPrefs.getString(context, "notification_stackable");
        if (!TextUtils.isEmpty(notificationStackable))
            return "Y".equals(notificationStackable);
        else {
            notificationStackable = DefaultConfig2.getValue(context, "noti_group_flag");
            if (!TextUtils.isEmpty(notificationStackable))
                return "Y".equals(notificationStackable);
            else
                return true;
        }
    }

    public static void setNotificationChannelIdSetByForced(Context context, String notificationChannelIdSetByForced) {
        // Null is stored as "", so the getter returns "" rather than null after a null was set.
        AppPrefs.putString(context, "notification_channel_id_set_by_forced", null == notificationChannelIdSetByForced ? "" : notificationChannelIdSetByForced);
    }

    public static String getNotificationChannelIdSetByForced(Context context) {
        String notificationChannelIdSetByForced = AppPrefs.getString(context, "notification_channel_id_set_by_forced");
        return notificationChannelIdSetByForced;
    }

    public static boolean isFirebaseAvailable() {
        try {
            // Class.forName either returns the class or throws, so the result is true exactly when
            // that Firebase class can be loaded in this process. The lookup runs again on every
            // call.
            Class firebaseInstanceIdClass = Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            if (null != firebaseInstanceIdClass)
                return true;

            return false;
        } catch (Exception e) {
            Logger.debug("com.google.firebase.iid doesn't exist");
            return false;
        }
    }

    public static String readTmsSdkScript(Context context) {
        String tmsSdkScript = "";
        AssetManager asset = null;
        InputStream in = null;
        int bytes;
        try {
            // Reads the whole "tms-sdk.js" asset in one read, using available() as the buffer size
            // and the platform default charset. On an IOException the method returns "".
            asset = context.getAssets();
            in = asset.open("tms-sdk.js");
            bytes = in.available();
            byte[] buffer = new byte[bytes];
            in.read(buffer);
            in.close();
            tmsSdkScript = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tmsSdkScript;
    }

    public static void appendJsonArrayItem(Context context, String prefName, Object value) {
        JsonPrefs prefs = new JsonPrefs(context);

        // This is a read-modify-write of a JSON array kept as text in JsonPrefs under prefName.
        String jsonStr = prefs.getString(prefName);

        try {
            JSONArray arr = null;
            // Only an exact "" starts a new array. Any other text must parse as a JSON array;
            // otherwise the exception is swallowed and nothing is written.
            if ("".equals(jsonStr)) {
                arr = new JSONArray();
            } else {
                arr = new JSONArray(jsonStr);
            }

            arr.put(value);
            prefs.putString(prefName, arr.toString());
        } catch (Exception e) {

        }
    }

    public static void addReadMessages(Context context, JSONArray readMessages) {
        // The new list holds the incoming messages first, followed by those already stored.
        // Example: readMessages [a, b] and stored [c] give [a, b, c].
        JSONArray readMsgBatchList = new JSONArray();

        try {
            // A null readMessages throws inside this try and is caught. The method then goes on to
            // rewrite the stored items alone.
            for (int i = 0; i < readMessages.length(); i++) {
                readMsgBatchList.put(readMessages.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonPrefs prefs = new JsonPrefs(context);
        String readListPrefs = prefs.getString("read_list");
        if (!TextUtils.isEmpty(readListPrefs)) {
            JSONArray array;
            try {
                // If the stored text does not parse, the constructor throws before any old item is
                // copied. Those old items are then dropped and overwritten by the new ones.
                array = new JSONArray(readListPrefs);
                for (int i = 0; i < array.length(); i++) {
                    readMsgBatchList.put(array.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String finalList = readMsgBatchList.toString();
        Logger.debug("addReadMsgBatchListToPrefs " + finalList);
        prefs.putString("read_list", finalList);
    }

    public static void clearReadList(Context context) {
        JsonPrefs prefs = new JsonPrefs(context);
        // Writes "" rather than removing the key. addReadMessages skips "" via isEmpty, and
        // getReadList turns it into an empty array.
        prefs.putString("read_list", "");
    }

    public static JSONArray getReadList(Context context) {
        JsonPrefs prefs = new JsonPrefs(context);
        String appListPrefs = prefs.getString("read_list");
        JSONArray array = new JSONArray();
        try {
            // Any parse failure, including the "" left by clearReadList, keeps the fresh empty
            // array, so callers never get null.
            array = new JSONArray(appListPrefs);
        } catch (Exception e) {
        }
        return array;
    }

    public static JSONArray getJsonArrayPref(Context context, String prefName) {
        JsonPrefs prefs = new JsonPrefs(context);
        String jsonStr = prefs.getString(prefName);
        JSONArray array = new JSONArray();
        try {
            // Same parse-or-empty rule as getReadList, for any JsonPrefs name.
            array = new JSONArray(jsonStr);
        } catch (Exception ignore) {

        }
        return array;
    }

    public static Bundle jsonToBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        try {
            // Each value goes through JSONObject.getString, so numbers and booleans land in the
            // Bundle as text. An exception stops the loop but keeps keys already copied, and a
            // null json gives an empty Bundle.
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                bundle.putString(key, json.getString(key));
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return bundle;
    }

    /**
     * read 기록 Json 생성.
     */
    public static JSONObject buildMessageJson(String msgId) {
        // Pairs the message id with TimeUtils.getWorkday(). It returns null only if a put throws,
        // so callers must check for null before queueing the record.
        JSONObject data = new JSONObject();
        try {
            data.put("msgId", msgId);
            data.put("workday", TimeUtils.getWorkday());
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static int getTargetSdkVersion(Context context) {
        try {
            // Returns 0 when the lookup fails, which callers must not mistake for a real target
            // level.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).targetSdkVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void saveEncryptedKey(Context context, String key) {
        // saveEncryptedKey and getDecryptedEncKey must use the same key from getCryptoKey.
        // Changing encKeyBytes or KeyCodec leaves values saved earlier unreadable through this
        // pair.
        String encryptedKey = Encryptor.encrypt(key, getCryptoKey());
        AppPrefs.putString(context, "enc_key", encryptedKey);
    }

    public static String getDecryptedEncKey(Context context) {
        String encryptedKey = AppPrefs.getString(context, "enc_key");
        // Whatever is stored under "enc_key" goes straight to Decryptor.decrypt, including an
        // unset value.
        String decryptedKey = Decryptor.decrypt(encryptedKey, getCryptoKey());
        return decryptedKey;
    }

    // Key used to encrypt and decrypt the stored "enc_key" value
    public static String getCryptoKey() {
        // The key is rebuilt on every call instead of being cached.
        String cryptKey = KeyCodec.decode(new String(encKeyBytes));
        return cryptKey;
    }

    /** Key of deviceCert.m, before the server has issued the session's encKey: the SDK's own key. */
    public static String getDeviceCertEncKey() {
        // Returns exactly getCryptoKey's result, so deviceCert.m and the stored enc_key share one
        // key.
        return getCryptoKey();
    }

    public static void setDeviceCertStatus(Context context, String deviceCertStatus) {
        // Kept in JsonPrefs rather than AppPrefs, so it lives apart from the other settings.
        JsonPrefs prefs = new JsonPrefs(context);
        prefs.putString("pref_devicecert_status", deviceCertStatus);
    }

    public static String getDeviceCertStatus(Context context) {
        JsonPrefs prefs = new JsonPrefs(context);
        String deviceCertStatus = prefs.getString("pref_devicecert_status");
        return deviceCertStatus;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppLabel(Context context) {
        // The package name is the fallback when the lookup fails. Otherwise the label from
        // getApplicationLabel is cast to String and returned.
        String appName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            return appName;
        } catch (Throwable e) {
            return appName;
        }
        if (ai != null) {
            appName = (String) pm.getApplicationLabel(ai);
        }
        return appName;
    }

    public static boolean isReceiverRegistered(Context context, String receiverName) {
        PackageManager pm = context.getPackageManager();

        boolean isReceiverRegistered = false;
        try {
            // Compares receiverName with each declared receiver's ActivityInfo.name, which holds a
            // fully qualified class name. The loop does not stop at the first match, but the
            // result is the same.
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(context), PackageManager.GET_RECEIVERS);
            ActivityInfo[] receiverInfos = packageInfo.receivers;
            for (int i = 0; i < receiverInfos.length; i++) {
                if (receiverName.equals(receiverInfos[i].name)) {
                    isReceiverRegistered = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return isReceiverRegistered;
    }

    public static boolean isReceiverClassRegistered(Context context, Class receiverClass) {
        PackageManager pm = context.getPackageManager();

        boolean isReceiverRegistered = false;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(context), PackageManager.GET_RECEIVERS);
            ActivityInfo[] receiverInfos = packageInfo.receivers;
            for (int i = 0; i < receiverInfos.length; i++) {
                // The class's canonical name is the string compared against each
                // ActivityInfo.name.
                if (receiverClass.getCanonicalName().equals(receiverInfos[i].name)) {
                    isReceiverRegistered = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return isReceiverRegistered;
    }

    public static Bitmap getThumbnailBitmap(Context context) {
        // Returns null when the directory or file is missing or decoding fails. The system may
        // clear the cache directory, so a null result is an expected case.
        File Dir = new File(context.getCacheDir(), "image");
        File FilePath = new File(context.getCacheDir(), "image/thumbnail.png");

        Bitmap thumbnailBitmap = null;
        try {
            if (Dir.exists() && Dir.isDirectory() && FilePath.exists())
                thumbnailBitmap = BitmapFactory.decodeFile(FilePath.getPath());
        } catch (Exception ignore) {
        }
        return thumbnailBitmap;
    }

    public static void saveThumbnail(Context context, Bitmap thumbnail) {
        File imageDir = new File(context.getCacheDir(), "image");
        File thumbnailPath = new File(context.getCacheDir(), "image/thumbnail.png");

        // A non-null bitmap replaces image/thumbnail.png in the cache directory. Null deletes the
        // file, so getThumbnailBitmap then returns null.
        if (thumbnail != null) {
            //CREATE DIRECTORY
            if (!(imageDir.exists() && imageDir.isDirectory())) {
                imageDir.mkdirs();
            }
            //CREATE FILE
            try {
                // createNewFile returns false when the file already exists. The FileOutputStream
                // below truncates it anyway, so an old thumbnail is overwritten.
                thumbnailPath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            //CONVERT BITMAP TO FILE
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect. The whole image is encoded
            // into memory before the file is opened.
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bitmapData = bos.toByteArray();
            try {
                //WRITE THE BYTES IN FILE
                FileOutputStream fos = new FileOutputStream(thumbnailPath);
                try {
                    fos.write(bitmapData);
                    fos.flush();
                } finally {
                    // Closing in finally releases the file handle even when write or flush throws.
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (thumbnailPath.exists()) {
                thumbnailPath.delete();
            }
        }
    }

    public static Bitmap getLargeIconBitmap(Context context) {
        // Mirrors getThumbnailBitmap for image/largeIcon.png, returning null when the file is
        // absent or cannot be decoded.
        File Dir = new File(context.getCacheDir(), "image");
        File FilePath = new File(context.getCacheDir(), "image/largeIcon.png");

        Bitmap largeIconBitmap = null;
        try {
            if (Dir.exists() && Dir.isDirectory() && FilePath.exists())
                largeIconBitmap = BitmapFactory.decodeFile(FilePath.getPath());
        } catch (Exception ignore) {
        }
        return largeIconBitmap;
    }

    public static void saveLargeIcon(Context context, Bitmap largeIcon) {
        File imageDir = new File(context.getCacheDir(), "image");
        File largeIconPath = new File(context.getCacheDir(), "image/largeIcon.png");

        // Mirrors saveThumbnail: a bitmap overwrites image/largeIcon.png as lossless PNG, and null
        // deletes the cached file.
        if (largeIcon != null) {
            // CREATE DIRECTORY
            if (!(imageDir.exists() && imageDir.isDirectory())) {
                imageDir.mkdirs();
            }
            // CREATE FILE
            try {
                largeIconPath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // CONVERT BITMAP TO FILE
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            largeIcon.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bitmapData = bos.toByteArray();
            try {
                // WRITE THE BYTES IN FILE
                FileOutputStream fos = new FileOutputStream(largeIconPath);
                try {
                    fos.write(bitmapData);
                    fos.flush();
                } finally {
                    // Closing in finally releases the file handle even when write or flush throws.
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (largeIconPath.exists()) {
                largeIconPath.delete();
            }
        }
    }
}
