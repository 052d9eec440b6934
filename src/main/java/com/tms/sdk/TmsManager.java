/*
 * Keeps one shared manager through which an app configures the push and notification behaviour.
 * Most settings are written to preferences via AppPrefs and SdkSettings rather than held in
 * fields. getInstance creates the instance on first use and stores an application context in a
 * static field that every instance method writes through. When no usable registration id is
 * stored, it also requests a Firebase token asynchronously. Configuration reaches the store either
 * through the individual setters or through Builder.build, which obtains the instance first and
 * then applies its values in a fixed order.
 */
package com.tms.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.tms.sdk.popup.AppPrefs;
import com.tms.sdk.popup.BadgeConfig;
import com.tms.sdk.popup.DefaultConfig;
import com.tms.sdk.popup.Logger;
import com.tms.sdk.popup.NetworkConfig;
import com.tms.sdk.popup.NotificationBuilderFactory;
import com.tms.sdk.popup.NotificationConfig;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.popup.StringUtils;
import com.tms.sdk.push.PushReceiver;
import com.tms.sdk.validation.ContextValidator;

import java.io.Serializable;
import java.util.Map;

public class TmsManager implements Serializable {
    /**
     * Created lazily by getInstance and reset to null by clearDeviceCert, so the next getInstance
     * after a reset builds a fresh instance, which reruns validation and initFlags.
     */
    private static TmsManager instance = null;
    /**
     * Static and shared by all instance methods. It is set on every getInstance call and is left
     * in place when clearDeviceCert drops the instance, so it keeps the last context given.
     */
    private static Context appContext = null;
    /**
     * Assigned only by the deprecated setProjectId(Boolean, String) and returned by getHelper; it
     * stays null until that method has run.
     */
    private static TmsHelper helper = null;

    /**
     * context 검증 후 기본 설정값 초기화
     */
    private TmsManager(Context context) {
        // Validation runs before anything else. If it throws, the constructor never finishes, so
        // getInstance never assigns instance.
        ContextValidator.validate(context);

        // Logged once for each construction, not on each getInstance call.
        Logger.info("Version:3.9.33,UpdateDate:202211221438");
        // initFlags only fills keys that have no stored value, so constructing a new instance
        // after clearDeviceCert does not overwrite flags the app has already set.
        initFlags(context);
    }

    /**
     * context 저장
     */
    private void setContext(Context context) {
        // The application context is preferred so the static field does not keep a shorter-lived
        // context such as an Activity. The given context is used only when getApplicationContext
        // returns null.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // 기기 인증 상태를 대기로 되돌리고 인스턴스를 초기화
    public static boolean clearDeviceCert() {
        try {
            // Writes through the static appContext, which is null if getInstance has never run.
            SdkSettings.setDeviceCertStatus(appContext, "devicecert_pending");
            // Only the instance reference is dropped; appContext and every stored preference are
            // kept.
            instance = null;
            return true;
        } catch (Exception e) {
            // Any exception thrown while writing the status is swallowed and reported as false.
            // Because it is thrown before the reset line, instance is also left unchanged in that
            // case.
            return false;
        }
    }

    /**
     * 초기 호출 메소드
     */
    public static TmsManager getInstance(final Context context) {
        // Reads the project id through the caller's context, because appContext may not be set yet
        // on the first call.
        Logger.debug("getInstance:projectId=" + SdkSettings.getGcmProjectId(context));
        if (instance == null) {
            instance = new TmsManager(context);
        }
        // Runs on every call, not only the first, so the most recent caller's context replaces the
        // stored one.
        instance.setContext(context);


        // firebase 의 토큰을 얻어와서 SharedPreferences에 저장한다.
        String tmpToken = SdkSettings.getRegistrationId(context);
        // The manager is captured in a final local for the listener. The token is therefore saved
        // through this manager even if clearDeviceCert resets instance before the callback fires.
        final TmsManager manager = instance;
        // A token is requested only when the stored id is empty or the literal "noToken", and
        // SdkSettings reports Firebase available. Only a success listener is attached, so a failed
        // request leaves the stored id as it was and the next getInstance call tries again.
        if ((TextUtils.isEmpty(tmpToken) || "noToken".equals(tmpToken)) && SdkSettings.isFirebaseAvailable()) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {

                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String deviceToken = instanceIdResult.getToken();
                    // Runs later, on the task's callback, so getInstance has already returned
                    // before the token is stored; callers cannot rely on it being present right
                    // away.
                    manager.saveRegistrationId(deviceToken);
                }
            });
        }

        // Returned at once, whether or not a token request is still pending.
        return instance;
    }

    @Deprecated
    public static TmsHelper getHelper() {
        // Returns null unless the deprecated setProjectId(Boolean, String) has been called.
        return helper;
    }

    // 저장된 값이 없는 설정에 기본값 저장
    private void initFlags(Context context) {
        // Each default is written only when StringUtils.isEmpty reports the stored value as empty,
        // so a stored "N" for ring_flag is kept. Defaults are: ring and vibe "Y", alert and
        // logined state "N", max_user_msg_id "-1".
        if (StringUtils.isEmpty(AppPrefs.get(context, "ring_flag"))) {
            AppPrefs.put(context, "ring_flag", "Y");
        }
        if (StringUtils.isEmpty(AppPrefs.get(context, "vibe_flag"))) {
            AppPrefs.put(context, "vibe_flag", "Y");
        }
        if (StringUtils.isEmpty(AppPrefs.get(context, "alert_flag"))) {
            AppPrefs.put(context, "alert_flag", "N");
        }
        if (StringUtils.isEmpty(AppPrefs.get(context, "logined_state"))) {
            AppPrefs.put(context, "logined_state", "N");
        }
        if (StringUtils.isEmpty(AppPrefs.get(context, "max_user_msg_id"))) {
            AppPrefs.put(context, "max_user_msg_id", "-1");
        }
    }

    /**
     * 리소스 id로 large icon 저장, -1이면 제거
     */
    private void setIconFromResource(int largeIconId) {
        // -1 is the sentinel that clears the icon; any other value is treated as a resource id to
        // decode.
        if (largeIconId == -1) {
            //clear Large Icon
            SdkSettings.saveLargeIcon(appContext, null);

        } else {
            // BitmapFactory.decodeResource returns null when the resource cannot be decoded, in
            // which case null is saved, just as in the clear branch.
            Bitmap largeIcon = BitmapFactory.decodeResource(appContext.getResources(), largeIconId);
            SdkSettings.saveLargeIcon(appContext, largeIcon);
        }

    }

    private void setIconBitmap(Bitmap largeIcon) {
        // applyNotificationConfig calls this after setIconFromResource, so when a config has both
        // a large icon id and a bitmap, the bitmap is the one that stays saved.
        SdkSettings.saveLargeIcon(appContext, largeIcon);
    }

    private void saveRegistrationId(String registrationid) {
        // This is where the asynchronous token from getInstance lands.
        AppPrefs.put(appContext, "registration_id", registrationid);
    }

    public void restartService() {
        NotificationBuilderFactory.getInstance().restartService(appContext);
    }

    public void sendBadgeBroadcast(boolean badgeStatus) {
        // The Intent names PushReceiver explicitly, so the broadcast goes to that receiver class.
        // The receiver's handling of the type value 4 and the boolean extra is not shown.
        Intent badgeintent = new Intent(appContext, PushReceiver.class);
        badgeintent.setAction("pushreceiver.badge.action");
        badgeintent.putExtra("pushreceiver.badge.type", 4);
        badgeintent.putExtra("pushreceiver.badge.extra", badgeStatus);
        appContext.sendBroadcast(badgeintent);
    }

    public void setBadgeConfig(BadgeConfig badgeConfig) {
        // build() is called before getSettings() so the settings map is filled first. A null
        // config is only logged, unlike applyNotificationConfig, which can throw.
        if (badgeConfig != null) {
            badgeConfig.build();
            putSettings(badgeConfig.getSettings());
        } else {
            Logger.info("BadgeConfig cannot be null");
        }
    }

    public void setNetworkConfig(NetworkConfig networkConfig) {
        if (networkConfig != null) {
            networkConfig.build();
            putSettings(networkConfig.getSettings());
        } else {
            Logger.info("NetworkConfig cannot be null");
        }
    }

    public void setDefaultConfig(DefaultConfig defaultConfig) {
        if (defaultConfig != null) {
            defaultConfig.build();
            putSettings(defaultConfig.getSettings());
        } else {
            Logger.info("DefaultConfig cannot be null");
        }
    }

    /** Stores a config's settings as the prefs SdkSettings reads; the ones it leaves unset keep what is stored. */
    private void putSettings(Map<String, String> settings) {
        // Each entry overwrites the stored value for its key, including a null value if the map
        // holds one.
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            AppPrefs.put(appContext, setting.getKey(), setting.getValue());
        }
    }

    public void setDoNotDisturb(boolean flag) {
        // Uses the same "Y"/"N" encoding as the other flag preferences.
        AppPrefs.put(appContext, "do_not_disturb_flag", flag ? "Y" : "N");
    }

    public void setDoNotDisturbTime(String start, String end) {
        // Start and end are joined with no separator, e.g. "2200" and "0700" are stored as
        // "22000700". The two parts can be told apart again only if each has a fixed, known
        // length.
        AppPrefs.put(appContext, "do_not_disturb_time", start + end);
    }

    /**
     * 팝업 사용 여부 설정
     */
    @Deprecated
    public void setCheckedFlag(Boolean checked) {
        // Still called from applyNotificationConfig, so the deprecated path remains in use.
        SdkSettings.setPopupActivityEnabled(appContext, checked);
    }

    /**
     * NotificationConfig 설정값 적용
     */
    public void applyNotificationConfig(NotificationConfig notificationConfig) {
        // Stays 0 unless the manifest meta-data lookup below yields a value.
        int smallIcon = 0;
        if (notificationConfig != null) {
            // Most options are written only when the config reports them as set, so unset options
            // keep their stored values. A few setters are called unconditionally, though, and
            // always overwrite.
            if (notificationConfig.hasBigTextMode()) {
                SdkSettings.setBigTextMode(appContext, notificationConfig.getBigTextMode());
            }
            if (notificationConfig.hasNotiGroupFlag()) {
                SdkSettings.setNotiGroupFlag(appContext, notificationConfig.getNotiGroupFlag());
            }
            if (notificationConfig.hasNotificationStackable()) {
                SdkSettings.setNotificationStackable(appContext, notificationConfig.getNotificationStackable());
            }
            // Called unconditionally, so whatever the config returns, null included, replaces the
            // stored content.
            SdkSettings.setTmsNotiContent(appContext, notificationConfig.getTmsNotiContent());
            if (notificationConfig.hasVibeFlag()) {
                setVibeFlag(notificationConfig.getVibeFlag());
            }
            if (notificationConfig.hasRingFlag()) {
                setRingFlag(notificationConfig.getRingFlag());
            }
            if (notificationConfig.hasAlertFlag()) {
                setAlertFlag(notificationConfig.getAlertFlag());
            }
            if (notificationConfig.hasPopupActivityEnabled()) {
                setCheckedFlag(notificationConfig.getPopupActivityEnabled());
            }
            if (notificationConfig.hasScreenWakeupEnabled()) {
                SdkSettings.setScreenWakeupEnabled(appContext, notificationConfig.getScreenWakeupEnabled());
            }
            if (notificationConfig.getPushPopupActivity() != null) {
                SdkSettings.setPushPopupActivity(appContext, notificationConfig.getPushPopupActivity());
            }
            if (notificationConfig.hasUseCustomLayout()) {
                // Must stay ahead of the expanded-image checks below. Those checks read this
                // stored flag, so enabling the custom layout in the same config is what lets them
                // pass.
                SdkSettings.setNotificationUseCustomLayout(appContext, notificationConfig.getUseCustomLayout());
            }
            if (notificationConfig.hasSmallIconId()) {
                SdkSettings.setIconResId(appContext, notificationConfig.getSmallIconId());
            }
            if (notificationConfig.hasLargeIconId()) {
                // A large icon id of -1 in the config clears any previously saved large icon.
                setIconFromResource(notificationConfig.getLargeIconId());
            }
            if (notificationConfig.hasNotiBack()) {
                SdkSettings.setNotiBack(appContext, notificationConfig.getNotiBack());
            }
            if (notificationConfig.hasNotiSound()) {
                SdkSettings.setNotiSound(appContext, notificationConfig.getNotiSound());
            }
            // Unconditional, like setTmsNotiContent: the config's value always replaces the stored
            // one.
            SdkSettings.setNotificationChannelIdSetByForced(appContext, notificationConfig.getChannelIdSetByForced());
            if (notificationConfig.getChannelName() != null) {
                SdkSettings.setNotificationChannelName(appContext, notificationConfig.getChannelName());
            }
            if (notificationConfig.getChannelDescription() != null) {
                SdkSettings.setNotificationChannelDescription(appContext, notificationConfig.getChannelDescription());
            }
            if (notificationConfig.getChannelMutedName() != null) {
                SdkSettings.setNotificationChannelMutedName(appContext, notificationConfig.getChannelMutedName());
            }
            if (notificationConfig.getChannelMutedDescription() != null) {
                SdkSettings.setNotificationChannelMutedDescription(appContext, notificationConfig.getChannelMutedDescription());
            }
            if (notificationConfig.hasCanModifyChannelByUser()) {
                SdkSettings.setCanModifyNotificationChannelByUser(appContext, notificationConfig.getCanModifyChannelByUser());
            }
            // The receiver actions are skipped when empty, while the receiver classes are skipped
            // only when null.
            if (!TextUtils.isEmpty(notificationConfig.getNotiReceiverAction())) {
                SdkSettings.setNotiReceiverAction(appContext, notificationConfig.getNotiReceiverAction());
            }
            if (notificationConfig.getNotiReceiverClass() != null) {
                SdkSettings.setNotiReceiverClass(appContext, notificationConfig.getNotiReceiverClass());
            }
            if (!TextUtils.isEmpty(notificationConfig.getPushReceiverAction())) {
                SdkSettings.setPushReceiverAction(appContext, notificationConfig.getPushReceiverAction());
            }
            if (notificationConfig.getPushReceiverClass() != null) {
                SdkSettings.setPushReceiverClass(appContext, notificationConfig.getPushReceiverClass());
            }
            if (notificationConfig.getInterceptorAction() != null) {
                SdkSettings.setNotificationInterceptorAction(appContext, notificationConfig.getInterceptorAction());
            }
            if (notificationConfig.getInterceptorReceiver() != null) {
                SdkSettings.setNotificationInterceptorReceiver(appContext, notificationConfig.getInterceptorReceiver());
            }

            if (notificationConfig.hasPriority()) {
                SdkSettings.setNotificationPriority(appContext, notificationConfig.getPriority());
            }
            if (notificationConfig.hasImportance()) {
                SdkSettings.setNotificationImportance(appContext, notificationConfig.getImportance());
            }

            if (notificationConfig.hasDoNotDisturb()) {
                setDoNotDisturb(notificationConfig.getDoNotDisturb());
            }
            // The quiet-hours window is written only when both start and end are non-empty; if
            // either is missing, the stored window is left untouched.
            if (!TextUtils.isEmpty(notificationConfig.getDoNotDisturbStart()) && !TextUtils.isEmpty(notificationConfig.getDoNotDisturbEnd())) {
                setDoNotDisturbTime(notificationConfig.getDoNotDisturbStart(), notificationConfig.getDoNotDisturbEnd());
            }
            if (notificationConfig.getLargeIconBitmap() != null) {
                setIconBitmap(notificationConfig.getLargeIconBitmap());
            }
            if (notificationConfig.hasShowThumbnail()) {
                SdkSettings.setNotificationShowThumbnail(appContext, notificationConfig.getShowThumbnail());
            }
            if (notificationConfig.hasShowThumbnailWhenExpanded()) {
                SdkSettings.setNotificationShowThumbnailWhenExpanded(appContext, notificationConfig.getShowThumbnailWhenExpanded());
            }
            if (notificationConfig.hasShowLargeIconWhenExpanded()) {
                SdkSettings.setNotificationShowLargeIconWhenExpanded(appContext, notificationConfig.getShowLargeIconWhenExpanded());
            }

            if (notificationConfig.hasExpandedImageScaleType()) {
                // Reads the stored flag, not the config. A config that does not call
                // useCustomLayout still passes if an earlier call stored true.
                if (SdkSettings.isNotificationUseCustomLayout(appContext)) {
                    SdkSettings.setExpandedImageScale(appContext, notificationConfig.getExpandedImageScaleType());
                } else {
                    Logger.warn("If you want to use ImageScaleType, you must call useCustomLayout(true)");
                }
            }
            if (notificationConfig.hasExpandedPaddingType()) {
                if (SdkSettings.isNotificationUseCustomLayout(appContext)) {
                    SdkSettings.setExpandedPaddingType(appContext, notificationConfig.getExpandedPaddingType());
                } else {
                    Logger.warn("If you want to use ImagePaddingType, you must call useCustomLayout(true)");
                }
            }
            if (notificationConfig.hasExpandedRatioType()) {
                if (SdkSettings.isNotificationUseCustomLayout(appContext)) {
                    SdkSettings.setExpandedRatioType(appContext, notificationConfig.getExpandedRatioType());
                } else {
                    Logger.warn("If you want to use ImageRatioType, you must call useCustomLayout(true)");
                }
            }

            try {
                // Missing meta-data, a missing TMS_SET_ICON key (null cannot be unboxed) or a
                // non-Integer value all throw here. The exception is caught, leaving smallIcon at
                // 0.
                ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                smallIcon = (Integer) ai.metaData.get("TMS_SET_ICON");
            } catch (Exception e) {

            }

            if (smallIcon == 0) {
                // Thrown after all the settings above have already been written, so the config
                // ends up partly applied. The click-activity settings below are skipped, and
                // Builder.build stops before applying its badge, default and network configs.
                throw new IllegalArgumentException("AndroidManifest에 smallIcon이 설정되어 있지 않습니다. 필수값이므로 설정하여 주시기 바랍니다.\n예시)" +
                        "<meta-data android:name=\"TMS_SET_ICON\" android:resource=\"@drawable/...\"/>");
            }

            if (!TextUtils.isEmpty(notificationConfig.getClickActivityAction())) {
                SdkSettings.setNotificationClickActivityAction(appContext, notificationConfig.getClickActivityAction());
            }
            // Unconditional: a null click class from the config replaces the stored one.
            SdkSettings.setNotificationClickActivityClass(appContext, notificationConfig.getClickActivityClass());
            if (notificationConfig.hasClickActivityUseBackStack()) {
                SdkSettings.setNotificationClickActivityUseBackStack(appContext, notificationConfig.getClickActivityUseBackStack());
            }
            if (notificationConfig.hasClickActivityFlags()) {
                SdkSettings.setNotificationClickActivityFlags(appContext, notificationConfig.getClickActivityFlags());
            }
            if (notificationConfig.hasClickActivityFlagsEnabled()) {
                SdkSettings.setNotificationClickActivityFlagsEnabled(appContext, notificationConfig.getClickActivityFlagsEnabled());
            }
        } else {
            // A null config is logged and nothing is written, including the manifest icon check.
            Logger.info("NotificationConfig cannot be null");
        }

    }

    @Deprecated
    public void setEnabledFlag(Boolean checked) {
        SdkSettings.setNotiOrPopupSetting(appContext, checked);
    }

    /**
     * 알림사용여부 설정
     */
    @Deprecated
    public void setAlertFlag(boolean alertFlag) {
        AppPrefs.put(appContext, "alert_flag", alertFlag ? "Y" : "N");
    }

    /**
     * 프로젝트 아이디 설정
     */
    @Deprecated
    public void setProjectId(Boolean iid, String projectid) {
        Context context = appContext;
        // The helper is built with the context's own package name and replaces any helper created
        // earlier.
        helper = TmsHelper.create(context, context.getPackageName(), iid, projectid);
    }

    public void setProjectId(String senderID) {
        // Uses the same setter Builder.build uses for its projectId.
        SdkSettings.setGcmProjectId(appContext, senderID);
    }


    /**
     * 벨/소리 설정여부
     */
    @Deprecated
    public void setRingFlag(boolean ringFlag) {
        AppPrefs.put(appContext, "ring_flag", ringFlag ? "Y" : "N");
    }

    /**
     * 진동 설정여부
     */
    @Deprecated
    public void setVibeFlag(boolean vibeFlag) {
        AppPrefs.put(appContext, "vibe_flag", vibeFlag ? "Y" : "N");
    }

    /**
     * Collects optional values and applies them in build. A string field is applied only when
     * non-empty, a config only when non-null, and each boolean only when its apply flag is true.
     */
    public static class Builder {


        private String projectId;

        /**
         * Passed to SdkSettings.setAppKey, not to the project id setter.
         */
        private String senderId;

        /**
         * Passed to SdkSettings.setServerUrl.
         */
        private String appName;

        private String logTag;

        private String secondaryId;

        private String primaryId;

        private NetworkConfig networkConfig;

        private NotificationConfig notificationConfig;

        private BadgeConfig badgeConfig;

        private DefaultConfig defaultConfig;

        /**
         * Gates debugEnabled: without it, the logger's debug setting is left as stored, even
         * though debugEnabled defaults to true.
         */
        private boolean applyDebug;

        private boolean debugEnabled = true;

        /**
         * Gates customLayout, whose value goes to SdkSettings.setMqttFlag.
         */
        private boolean applyCustomLayout;

        private boolean customLayout = false;

        public Builder() {
        }

        public Builder setNotificationConfig(NotificationConfig notificationConfig) {
            this.notificationConfig = notificationConfig;
            return this;
        }

        public TmsManager build(Context context) {
            // Obtaining the instance first sets appContext, which the config methods called below
            // depend on. The ids, however, are written through the caller's context.
            TmsManager dbn = TmsManager.getInstance(context);

            if (!TextUtils.isEmpty(this.projectId)) {
                SdkSettings.setGcmProjectId(context, this.projectId);
            }
            if (!TextUtils.isEmpty(this.senderId)) {
                SdkSettings.setAppKey(context, this.senderId);
            }
            if (!TextUtils.isEmpty(this.appName)) {
                SdkSettings.setServerUrl(context, this.appName);
            }
            if (this.applyDebug) {
                Logger.setDebugEnabled(context, this.debugEnabled);
            }
            if (!TextUtils.isEmpty(this.logTag)) {
                Logger.setLogTag(context, this.logTag);
            }
            if (this.applyCustomLayout) {
                SdkSettings.setMqttFlag(context, this.customLayout);
            }
            // If either id is non-empty, both are passed together, so an empty one is forwarded
            // alongside the other.
            if (!TextUtils.isEmpty(this.secondaryId) || !TextUtils.isEmpty(this.primaryId)) {
                SdkSettings.setMqttServerUrls(context, this.primaryId, this.secondaryId);
            }
            if (this.notificationConfig != null) {
                // Applied first. If its manifest icon check throws, the exception leaves build and
                // the badge, default and network configs are never applied.
                dbn.applyNotificationConfig(this.notificationConfig);
            }
            if (this.badgeConfig != null) {
                dbn.setBadgeConfig(this.badgeConfig);
            }
            if (this.defaultConfig != null) {
                dbn.setDefaultConfig(this.defaultConfig);
            }
            if (this.networkConfig != null) {
                dbn.setNetworkConfig(this.networkConfig);
            }

            // The same shared instance that getInstance returns, not a new one for each builder.
            return dbn;
        }
    }

}
