/*
 * Holds optional notification settings in boxed or reference fields, where null marks an option
 * the caller did not set. For each Boolean or Integer option, has…() tests its field for null and
 * get…() unboxes it. Reading such a getter while has…() is false unboxes null and throws
 * NullPointerException, so callers check has…() first. String, Class and Bitmap options have no
 * has…(); their getters return null when unset. Setters return this so calls can be chained.
 */
package com.tms.sdk.popup;

import android.graphics.Bitmap;

/**
 * Notification options for TmsManager.applyNotificationConfig. An option left unset (has…() false,
 * or a null value) keeps what is stored.
 */
public class NotificationConfig {
    /**
     * Boolean flags: null is unset, and true or false is an explicit choice that replaces the
     * stored value.
     */
    private Boolean bigTextMode;
    private Boolean notiGroupFlag;
    private Boolean notificationStackable;
    private Boolean vibeFlag;
    private Boolean ringFlag;
    private Boolean alertFlag;
    private Boolean popupActivityEnabled;
    private Boolean screenWakeupEnabled;
    private Boolean useCustomLayout;
    private Boolean canModifyChannelByUser;
    private Boolean doNotDisturb;
    private Boolean showThumbnail;
    private Boolean showThumbnailWhenExpanded;
    private Boolean showLargeIconWhenExpanded;
    private Boolean clickActivityUseBackStack;
    private Boolean clickActivityFlagsEnabled;
    /**
     * Integer options: null is unset, and any int, 0 included, counts as a value that was set.
     */
    private Integer smallIconId;
    private Integer largeIconId;
    private Integer notiBack;
    private Integer notiSound;
    private Integer priority;
    private Integer importance;
    private Integer expandedImageScaleType;
    private Integer expandedPaddingType;
    private Integer expandedRatioType;
    private Integer clickActivityFlags;
    /**
     * String options have no has…() check, so only null means unset; an empty string is a set
     * value.
     */
    private String tmsNotiContent;
    private String channelIdSetByForced;
    private String channelName;
    private String channelDescription;
    private String channelMutedName;
    private String channelMutedDescription;
    private String notiReceiverAction;
    private String pushReceiverAction;
    private String interceptorAction;
    private String doNotDisturbStart;
    private String doNotDisturbEnd;
    private String clickActivityAction;
    /**
     * Raw Class options naming app components. null means unset.
     */
    private Class pushPopupActivity;
    private Class notiReceiverClass;
    private Class pushReceiverClass;
    private Class interceptorReceiver;
    private Class clickActivityClass;
    /**
     * The only Bitmap option. null means unset.
     */
    private Bitmap largeIconBitmap;

    /**
     * Each pair below has one shape: has…() tests the field for null, and get…() unboxes it
     * without any check.
     */
    public boolean hasBigTextMode() { return bigTextMode != null; }
    /**
     * Unboxes the Boolean, so it throws NullPointerException when hasBigTextMode() is false.
     */
    public boolean getBigTextMode() { return bigTextMode; }
    public boolean hasNotiGroupFlag() { return notiGroupFlag != null; }
    public boolean getNotiGroupFlag() { return notiGroupFlag; }
    public boolean hasNotificationStackable() { return notificationStackable != null; }
    public boolean getNotificationStackable() { return notificationStackable; }
    public boolean hasVibeFlag() { return vibeFlag != null; }
    public boolean getVibeFlag() { return vibeFlag; }
    public boolean hasRingFlag() { return ringFlag != null; }
    public boolean getRingFlag() { return ringFlag; }
    public boolean hasAlertFlag() { return alertFlag != null; }
    public boolean getAlertFlag() { return alertFlag; }
    public boolean hasPopupActivityEnabled() { return popupActivityEnabled != null; }
    public boolean getPopupActivityEnabled() { return popupActivityEnabled; }
    public boolean hasScreenWakeupEnabled() { return screenWakeupEnabled != null; }
    public boolean getScreenWakeupEnabled() { return screenWakeupEnabled; }
    public boolean hasUseCustomLayout() { return useCustomLayout != null; }
    public boolean getUseCustomLayout() { return useCustomLayout; }
    public boolean hasCanModifyChannelByUser() { return canModifyChannelByUser != null; }
    public boolean getCanModifyChannelByUser() { return canModifyChannelByUser; }
    public boolean hasDoNotDisturb() { return doNotDisturb != null; }
    public boolean getDoNotDisturb() { return doNotDisturb; }
    public boolean hasShowThumbnail() { return showThumbnail != null; }
    public boolean getShowThumbnail() { return showThumbnail; }
    public boolean hasShowThumbnailWhenExpanded() { return showThumbnailWhenExpanded != null; }
    public boolean getShowThumbnailWhenExpanded() { return showThumbnailWhenExpanded; }
    public boolean hasShowLargeIconWhenExpanded() { return showLargeIconWhenExpanded != null; }
    public boolean getShowLargeIconWhenExpanded() { return showLargeIconWhenExpanded; }
    public boolean hasClickActivityUseBackStack() { return clickActivityUseBackStack != null; }
    public boolean getClickActivityUseBackStack() { return clickActivityUseBackStack; }
    public boolean hasClickActivityFlagsEnabled() { return clickActivityFlagsEnabled != null; }
    public boolean getClickActivityFlagsEnabled() { return clickActivityFlagsEnabled; }
    /**
     * Integer options pair the same way. A 0 from a getter is a real setting, because an unset
     * field throws instead of returning 0.
     */
    public boolean hasSmallIconId() { return smallIconId != null; }
    public int getSmallIconId() { return smallIconId; }
    /**
     * Stores the id as given, 0 included, so hasSmallIconId() is true from then on. Returns this
     * for chaining.
     */
    public NotificationConfig setSmallIconId(int v) { smallIconId = v; return this; }
    public boolean hasLargeIconId() { return largeIconId != null; }
    public int getLargeIconId() { return largeIconId; }
    public boolean hasNotiBack() { return notiBack != null; }
    public int getNotiBack() { return notiBack; }
    public boolean hasNotiSound() { return notiSound != null; }
    public int getNotiSound() { return notiSound; }
    public boolean hasPriority() { return priority != null; }
    public int getPriority() { return priority; }
    public boolean hasImportance() { return importance != null; }
    public int getImportance() { return importance; }
    public boolean hasExpandedImageScaleType() { return expandedImageScaleType != null; }
    public int getExpandedImageScaleType() { return expandedImageScaleType; }
    public boolean hasExpandedPaddingType() { return expandedPaddingType != null; }
    public int getExpandedPaddingType() { return expandedPaddingType; }
    public boolean hasExpandedRatioType() { return expandedRatioType != null; }
    public int getExpandedRatioType() { return expandedRatioType; }
    public boolean hasClickActivityFlags() { return clickActivityFlags != null; }
    public int getClickActivityFlags() { return clickActivityFlags; }
    /**
     * From here on, getters return the field as it is, so callers must handle null.
     */
    public String getTmsNotiContent() { return tmsNotiContent; }
    public String getChannelIdSetByForced() { return channelIdSetByForced; }
    public String getChannelName() { return channelName; }
    public String getChannelDescription() { return channelDescription; }
    public String getChannelMutedName() { return channelMutedName; }
    public String getChannelMutedDescription() { return channelMutedDescription; }
    public String getNotiReceiverAction() { return notiReceiverAction; }
    public String getPushReceiverAction() { return pushReceiverAction; }
    public String getInterceptorAction() { return interceptorAction; }
    public String getDoNotDisturbStart() { return doNotDisturbStart; }
    public String getDoNotDisturbEnd() { return doNotDisturbEnd; }
    public String getClickActivityAction() { return clickActivityAction; }
    public Class getPushPopupActivity() { return pushPopupActivity; }
    public Class getNotiReceiverClass() { return notiReceiverClass; }
    /**
     * Passing null puts the option back to unset, since the getter then returns null. Returns this
     * for chaining.
     */
    public NotificationConfig setNotiReceiverClass(Class v) { notiReceiverClass = v; return this; }
    public Class getPushReceiverClass() { return pushReceiverClass; }
    public Class getInterceptorReceiver() { return interceptorReceiver; }
    public Class getClickActivityClass() { return clickActivityClass; }
    /**
     * Returns the stored reference itself, or null when none is set.
     */
    public Bitmap getLargeIconBitmap() { return largeIconBitmap; }
}
