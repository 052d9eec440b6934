/*
 * Builds each push's NotificationCompat.Builder on top of one shared base step. That step picks
 * the channel, tap intent, icons, colour, group, sound and vibration from SdkSettings and the
 * ring_flag/vibe_flag prefs, and each create…Builder then adds its own style or large icon.
 * Settings are read again on every call, so a changed setting applies from the next notification.
 * The rich custom layouts are filled through bindExpandedViews, applyViewSettings and setImage on
 * a RemoteViews that the caller builds and posts.
 */
package com.tms.sdk.popup;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.tms.sdk.model.PushMessage;
import com.tms.sdk.push.PushReceiver;
import com.tms.sdk.push.mqtt.RestartReceiver;

import sk.com.talsavia.R;

/**
 * Builds every notification the SDK shows: the channel (id kept under "noti_channel_id"), icons,
 * sound and vibration per the ring/vibe flags, the styles, the rich layouts' views, and the tap
 * intent (the configured click activity, else a badge type-2 broadcast to PushReceiver).
 */
public class NotificationBuilderFactory {
    /**
     * Created eagerly. The class has no instance fields, so every caller shares this one object.
     */
    private static final NotificationBuilderFactory INSTANCE = new NotificationBuilderFactory();

    public static NotificationBuilderFactory getInstance() {
        return INSTANCE;
    }

    private String ensureChannel(Context context) {
        // Any value other than "N", a missing one included, counts as on. The vibration flag on
        // the next line works the same way.
        boolean ring = !"N".equals(AppPrefs.get(context, "ring_flag"));
        boolean vibe = !"N".equals(AppPrefs.get(context, "vibe_flag"));
        String forced = SdkSettings.getNotificationChannelIdSetByForced(context);
        // A forced channel id wins. Otherwise the id encodes the ring/vibe pair; for example, ring
        // on and vibe off gives "tms_push_ring". Separate ids are needed because an app can't
        // change a channel's sound or vibration after creating it, so flipping a flag moves
        // notifications to another channel.
        String channelId = !TextUtils.isEmpty(forced) ? forced
                : (ring && vibe) ? "tms_push" : ring ? "tms_push_ring" : vibe ? "tms_push_vibe" : "tms_push_muted";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // An existing channel is left untouched, so later changes to its name, description,
            // importance or badge setting don't reach a channel id that was already created.
            if (nm.getNotificationChannel(channelId) == null) {
                // Muted means neither ring nor vibe. Such a channel gets the muted name and
                // description and IMPORTANCE_LOW, whatever importance is configured.
                boolean muted = !(ring || vibe);
                NotificationChannel ch = new NotificationChannel(channelId,
                        muted ? SdkSettings.getNotificationChannelMutedName(context) : SdkSettings.getNotificationChannelName(context),
                        muted ? NotificationManager.IMPORTANCE_LOW : SdkSettings.getNotificationImportance(context));
                ch.setDescription(muted ? SdkSettings.getNotificationChannelMutedDescription(context)
                        : SdkSettings.getNotificationChannelDescription(context));
                ch.enableVibration(vibe);
                // A new channel plays the default sound unless the sound is cleared, so the sound
                // is removed only when ring is off.
                if (!ring) ch.setSound(null, null);
                ch.setShowBadge(SdkSettings.isBadgeEnabled(context));
                nm.createNotificationChannel(ch);
            }
        }
        // The id is stored on every call, even below Android O where no channel is created, so the
        // pref holds the last channel chosen.
        AppPrefs.put(context, "noti_channel_id", channelId);
        return channelId;
    }

    /**
     * requestCode is the push's notificationId, so each notification keeps its own PendingIntent
     * and its own extras.
     */
    private PendingIntent contentIntent(Context context, Bundle extras, int requestCode) {
        // FLAG_IMMUTABLE is required for apps targeting Android 12 or later. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing PendingIntent that has the same request code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        String clickClass = SdkSettings.getNotificationClickActivityClass(context);
        if (!TextUtils.isEmpty(clickClass)) {
            Intent i = new Intent(SdkSettings.getNotificationClickActivityAction(context));
            // setClassName with a Context takes the package from that context, so the configured
            // class has to be an activity of this app.
            i.setClassName(context, clickClass);
            i.putExtras(extras);
            String f = SdkSettings.getNotificationClickActivityFlags(context);
            // NEW_TASK is added in every case. The configured extra flags are added only when they
            // are enabled and not empty.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (SdkSettings.isClickActivityFlagsEnabled(context) && !TextUtils.isEmpty(f)) {
                // The stored flags are decimal text of an Intent flag mask. Text that is not a
                // number throws NumberFormatException out of base, and no builder is returned.
                i.addFlags(Integer.parseInt(f));
            }
            return PendingIntent.getActivity(context, requestCode, i, flags);
        }
        Intent i = new Intent(context, PushReceiver.class);
        i.setAction("pushreceiver.badge.action");
        i.putExtras(extras);
        i.putExtra("pushreceiver.badge.type", 2);
        return PendingIntent.getBroadcast(context, requestCode, i, flags);
    }

    private NotificationCompat.Builder base(Context context, Bundle extras, boolean richService, boolean hasThumbnail) {
        PushMessage msg = new PushMessage(extras);
        // ensureChannel runs first so the channel exists before the builder names it. A
        // rich-service notification stays ongoing and isn't cancelled on tap. A missing
        // notificationId reads as 0, so such pushes share request code 0.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, ensureChannel(context))
                .setSmallIcon(getNotificationIconId(context))
                .setContentTitle(msg.notiTitle)
                .setContentText(msg.notiMsg)
                .setAutoCancel(!richService)
                .setOngoing(richService)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent(context, extras, extras.getInt("notificationId")));
        String back = SdkSettings.getNotiBackColor(context);
        if (!TextUtils.isEmpty(back)) {
            // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and some colour names. Any other
            // text throws IllegalArgumentException, which is ignored here, so no colour is set.
            try {
                b.setColor(Color.parseColor(back));
            } catch (IllegalArgumentException ignore) {
            }
        }
        String content = SdkSettings.getNotiContent(context);
        if (!TextUtils.isEmpty(content)) b.setSubText(content);
        if (SdkSettings.isNotiGroupEnabled(context)) b.setGroup(context.getPackageName());
        // Passing null means the saved thumbnail, else the app's configured large icon. Some of
        // the builders below replace this large icon with the image.
        Bitmap large = getThumbnail(context, null, hasThumbnail);
        if (large != null) b.setLargeIcon(large);
        // Sound and vibration go on the builder as well, because below Android O there are no
        // channels and the builder's own settings apply.
        if (!"N".equals(AppPrefs.get(context, "ring_flag"))) {
            int sound = SdkSettings.getNotiSoundResId(context);
            b.setSound(sound != 0 ? Uri.parse("android.resource://" + context.getPackageName() + "/" + sound)
                    : android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
        }
        // The pattern waits 0 ms and then vibrates for 300 ms.
        if (!"N".equals(AppPrefs.get(context, "vibe_flag"))) b.setVibrate(new long[]{0, 300});
        // A builder holds one style, so any builder below that sets its own style replaces this
        // big-text style.
        if (SdkSettings.isBigTextMode(context)) {
            b.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(msg.notiTitle).bigText(msg.notiMsg));
        }
        return b;
    }

    public NotificationCompat.Builder createDefaultBuilder(Context context, Bundle extras, boolean richService, boolean hasThumbnail) {
        return base(context, extras, richService, hasThumbnail);
    }

    public NotificationCompat.Builder createDefaultBuilder(Context context, Bundle extras, Bitmap image, boolean richService, boolean hasThumbnail) {
        NotificationCompat.Builder b = base(context, extras, richService, hasThumbnail);
        // The given image becomes the large icon only when no thumbnail was requested. With
        // hasThumbnail set, the large icon chosen in base stays.
        if (image != null && !hasThumbnail) b.setLargeIcon(image);
        return b;
    }

    /** Big picture of the downloaded image. */
    public NotificationCompat.Builder createImageBuilder(Context context, Bundle extras, Bitmap image, boolean hasThumbnail) {
        PushMessage msg = new PushMessage(extras);
        NotificationCompat.Builder b = base(context, extras, false, hasThumbnail);
        // The summary text shows the message beneath the expanded picture. This style replaces any
        // big-text style that base set.
        b.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(msg.notiMsg));
        return b;
    }

    /** Style "C": the big picture on a background coloured from the image. */
    public NotificationCompat.Builder createStyledBuilder(Context context, Bundle extras, Bitmap image, boolean hasThumbnail) {
        NotificationCompat.Builder b = createImageBuilder(context, extras, image, hasThumbnail);
        if (image != null) {
            // The image's dominant colour becomes the accent. setColorized is honoured only for
            // some notifications, such as foreground-service or media ones, on Android O and
            // later.
            b.setColor(new ColorExtractor(context, image).getDominantColor());
            b.setColorized(true);
        }
        return b;
    }

    /** Style "F": the image fills the expanded view and stands as the large icon when collapsed. */
    public NotificationCompat.Builder createStyleFBuilder(Context context, Bundle extras, Bitmap image, boolean richService, boolean hasThumbnail) {
        NotificationCompat.Builder b = base(context, extras, richService, hasThumbnail);
        if (image != null) {
            b.setLargeIcon(image);
            // bigLargeIcon(null) hides the large icon in the expanded view, so the image does not
            // appear twice.
            b.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon((Bitmap) null));
        }
        return b;
    }

    /** Style "Y": the text in full, the image as the large icon. */
    public NotificationCompat.Builder createStyleYBuilder(Context context, Bundle extras, Bitmap image, boolean richService, boolean hasThumbnail) {
        PushMessage msg = new PushMessage(extras);
        NotificationCompat.Builder b = base(context, extras, richService, hasThumbnail);
        if (image != null) b.setLargeIcon(image);
        // Set whether or not the image is null, so this style always shows the full text. It
        // replaces base's big-text style with the same title and text.
        b.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(msg.notiTitle).bigText(msg.notiMsg));
        return b;
    }

    /** Any other style of a rich push: the plain notification with the image as the large icon. */
    public NotificationCompat.Builder createFallbackBuilder(Context context, Bundle extras, Bitmap image, boolean hasThumbnail) {
        // Passes richService true, so this notification is ongoing and is not auto-cancelled on
        // tap.
        return createDefaultBuilder(context, extras, image, true, hasThumbnail);
    }

    /** The placeholder a rich service shows while its first image loads. */
    public NotificationCompat.Builder createForegroundBuilder(Context context, Bundle extras, boolean richService, boolean hasThumbnail) {
        // setOnlyAlertOnce makes later posts under the same notification id replace this
        // placeholder without sounding or vibrating again.
        return base(context, extras, richService, hasThumbnail).setOnlyAlertOnce(true);
    }

    public boolean isForegroundServicePermissionMissing(Context context) {
        // FOREGROUND_SERVICE became a permission in Android P (API 28), so earlier versions never
        // report it missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        return context.checkCallingOrSelfPermission(Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED;
    }

    public boolean isDarkMode(Context context) {
        // uiMode packs several fields. The mask keeps only the night bits, so an undefined night
        // mode reads as not dark.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Restarts private push: asks RestartReceiver to connect to the MQTT broker again. */
    public void restartService(Context context) {
        Intent i = new Intent(context, RestartReceiver.class);
        i.setAction("MQTT.START");
        context.sendBroadcast(i);
    }

    public int getNotificationIconId(Context context) {
        int id = SdkSettings.getIconResId(context);
        // The fallback order is the configured small icon, then the app icon, then a system chat
        // icon. Android rejects a notification that has no valid small icon.
        return id != 0 ? id : context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
    }

    /** The thumbnail saved for this push when it had one, else the given image. */
    public Bitmap getThumbnail(Context context, Bitmap image, boolean hasThumbnail) {
        if (hasThumbnail) {
            // The saved bitmap may be null, for example when none was stored; then the given image
            // or the default icon is used instead.
            Bitmap t = SdkSettings.getThumbnailBitmap(context);
            if (t != null) return t;
        }
        // When image is null and no large icon is configured, this returns null and base sets no
        // large icon.
        return image != null ? image : getDefaultThumbnail(context);
    }

    /** The app's configured large icon, or null. */
    public Bitmap getDefaultThumbnail(Context context) {
        Bitmap b = SdkSettings.getLargeIconBitmap(context);
        // A stored bitmap wins over the resource id. The resource is decoded again on each call
        // that reaches this line.
        if (b == null && SdkSettings.getLargeIconResId(context) != 0) {
            b = BitmapFactory.decodeResource(context.getResources(), SdkSettings.getLargeIconResId(context));
        }
        return b;
    }

    public boolean isColorize(PushMessage msg) {
        return "Y".equals(msg.colorize);
    }

    public int getMessageTextColor(Context context, boolean colorize) {
        // Returns white in dark mode and dark grey otherwise, matching the system background.
        return isDarkMode(context) ? Color.WHITE : Color.DKGRAY;
    }

    public void bindExpandedViews(Context context, RemoteViews rv, PushMessage msg, int iconId, Bitmap thumbnail,
                                  boolean colorize, int textColor, int buttonTextColor, int colorLight, int colorDark,
                                  boolean showTime) {
        // The title and text come from the push, the app name from SdkSettings, and the small icon
        // from the id the caller passes.
        rv.setTextViewText(R.id.notification_textview_title, msg.notiTitle);
        rv.setTextViewText(R.id.notification_textview_description, msg.notiMsg);
        rv.setTextViewText(R.id.notification_textview_appName, SdkSettings.getAppLabel(context));
        rv.setImageViewResource(R.id.notification_imageview_smallIcon, iconId);
        rv.setTextColor(R.id.notification_textview_description, textColor);
        if (colorize) {
            rv.setTextColor(R.id.notification_textview_title, buttonTextColor);
            // With colorize on, the title takes buttonTextColor and the background takes
            // colorDark, or colorLight when colorDark is 0.
            rv.setInt(R.id.notification_background, "setBackgroundColor", colorDark != 0 ? colorDark : colorLight);
        }
        // The thumbnail shows only when one is given and the setting allows it; otherwise GONE
        // frees its space.
        if (thumbnail != null && SdkSettings.isNotificationShowThumbnail(context)) {
            rv.setImageViewBitmap(R.id.notification_imageview_thumbnail, thumbnail);
            rv.setViewVisibility(R.id.notification_imageview_thumbnail, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.notification_imageview_thumbnail, View.GONE);
        }
        // The time shown is the moment of binding, in the user's 12- or 24-hour format, not the
        // time the push was sent.
        rv.setViewVisibility(R.id.notification_textview_time, showTime ? View.VISIBLE : View.GONE);
        if (showTime) {
            rv.setTextViewText(R.id.notification_textview_time,
                    android.text.format.DateFormat.getTimeFormat(context).format(new java.util.Date()));
        }
    }

    /** Padding of the expanded image per the configured padding type. */
    public void applyViewSettings(Context context, RemoteViews rv) {
        // 8 dp is converted to pixels; for example, density 2.75 gives round(22.0) = 22 px on each
        // side. Any other padding type gives 0.
        int pad = SdkSettings.getExpandedPaddingType(context) == com.tms.sdk.PaddingType.HAS_PADDING
                ? Math.round(8 * context.getResources().getDisplayMetrics().density) : 0;
        rv.setViewPadding(R.id.notification_imageview_bigPicture, pad, pad, pad, pad);
    }

    public void setImage(Context context, RemoteViews rv, Bitmap image) {
        // A null image leaves the bitmap the view already holds.
        if (image != null) rv.setImageViewBitmap(R.id.notification_imageview_bigPicture, image);
    }
}
