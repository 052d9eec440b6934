/*
 * Turns a relayed push into a device notification and also handles badge-control broadcasts.
 * onReceive resets per-message state, then either runs a badge action by type or parses the JSON
 * extra into the intent's extras. For a push it consults an optional interceptor, and
 * onPushMessage drops invalid, duplicate, disabled and quiet-hours messages. Image and thumbnail
 * downloads chain through the shared fields imageLoaded, thumbnailLoaded and thumbnailBitmap into
 * dispatchNotification, which starts a rich-notification service or builds and posts a
 * notification. Posting then bumps the badge, may wake the screen, shows a popup, records the
 * message and rebroadcasts to the app's receiver.
 */
package com.tms.sdk.push;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.tms.sdk.popup.AppPrefs;
import com.tms.sdk.popup.JsonPrefs;
import com.tms.sdk.popup.Logger;
import com.tms.sdk.popup.NetworkUtils;
import com.tms.sdk.popup.NotificationBuilderFactory;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.popup.StringUtils;
import com.tms.sdk.popup.TimeUtils;
import com.tms.sdk.core.ApiClient;
import com.tms.sdk.core.HttpQueueHolder;
import com.tms.sdk.data.ContextValidator;
import com.tms.sdk.model.InboxMessage;
import com.tms.sdk.model.PushMessage;
import com.tms.sdk.push.mqtt.RestartReceiver;
import com.tms.sdk.view.BitmapCache;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	/**
	 * A new wake lock is created on each alert while the screen is off; wakeLockReleaser releases
	 * it after 30 seconds.
	 */
	private PowerManager.WakeLock wl;
	/**
	 * Rebuilt in every onReceive. The badge methods read and write "pref_badge_count" through it,
	 * so they depend on onReceive having run first.
	 */
	private JsonPrefs prefs;
	private final Handler handler = new Handler();
	/**
	 * Holds the bitmap downloaded from "notiImg", not the thumbnail. The thumbnail is handed to
	 * SdkSettings.saveThumbnail instead of being kept here.
	 */
	private Bitmap thumbnailBitmap;

	/**
	 * Both flags are set by the download callbacks and read by the builders to choose a layout.
	 * onReceive clears them before each message.
	 */
	private boolean imageLoaded = false;
	private boolean thumbnailLoaded = false;

	private final Runnable wakeLockReleaser = new Runnable() {

		@Override
		public void run() {
			// The isHeld check keeps a lock that is already released from being released a second
			// time.
			if (wl != null && wl.isHeld()) {
				wl.release();
			}
		}

	};

	/**
	 * With the noti-or-popup setting on, type "T" messages show only a toast. Otherwise the
	 * configured activity class is loaded by name and started only when popups are enabled and
	 * isLauncherForeground holds. A missing setting, an unknown class, or any exception means no
	 * popup.
	 */
	private void showPopup(Context context, Bundle extras) {
		try {
			PushMessage pushMsg = new PushMessage(extras);
			if (SdkSettings.getNotiOrPopupSetting(context) && pushMsg.msgType.equals("T")) {
				Toast.makeText(context, pushMsg.notiMsg, Toast.LENGTH_SHORT).show();
				return;
			}

			// Show Popup
			String pushPopupActivity = SdkSettings.getPushPopupActivity(context);
			if (StringUtils.isEmpty(pushPopupActivity))
				return;

			Class<?> cls = null;
			try {
				cls = Class.forName(pushPopupActivity);
			} catch (ClassNotFoundException e) {
				Logger.info("PopupActivity is not set or cannot found (" + pushPopupActivity + ")");
				return;
			}
			Logger.info("pushPopupActivity :" + pushPopupActivity);

			Intent activityIntent = new Intent(context, cls);
			// NEW_TASK is required to start an activity from a receiver context. NO_HISTORY keeps
			// the popup out of the back stack once it is left.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			activityIntent.putExtras(extras);

			if (SdkSettings.isPopupActivityEnabled(context) && isLauncherForeground(context)) {
				context.startActivity(activityIntent);
			}
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}

	/**
	 * From Android O onward, a service started from the background must be started as a foreground
	 * service.
	 */
	private void startServiceCompat(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}


	/**
	 * Prefers an explicit intent to the configured click receiver class. If that class cannot be
	 * loaded, it falls back to an implicit action limited to this package. Nothing is sent when no
	 * class is configured, and only a warning is logged when it is not declared in the manifest.
	 */
	private void sendClickEvent(Context context, Bundle extras) {
		String pushReceiverAction = SdkSettings.getNotiReceiverAction(context);
		String pushReceiverClass = SdkSettings.getNotiReceiverClass(context);

		if (TextUtils.isEmpty(pushReceiverClass)) return;

		if (SdkSettings.isReceiverRegistered(context, pushReceiverClass)) {
			Intent innerIntent = null;
			try {
				Class<?> cls = Class.forName(pushReceiverClass);
				innerIntent = new Intent(context, cls).putExtras(extras);
				innerIntent.setAction(pushReceiverAction);
			} catch (ClassNotFoundException e) {
				Logger.info("cannot found (" + pushReceiverClass + ")");
			}
			if (innerIntent == null) {
				innerIntent = new Intent(pushReceiverAction).putExtras(extras);
				innerIntent.setPackage(context.getPackageName());
			}

			Logger.info("sendClickEvent " + innerIntent.toString());

			context.sendBroadcast(innerIntent);
		} else {
			Logger.warn("you must declare " + pushReceiverClass + " " +
					"on your AndroidManifest.xml first");
		}
	}

	/**
	 * Resolves its target the same way as sendClickEvent but from the push-receiver settings. It
	 * also adds the package name as a category, matching the category FcmMessageService puts on
	 * its own relay.
	 */
	private void sendCategoryBroadcast(Context context, Bundle extras) {
		String pushReceiverAction = SdkSettings.getPushReceiverAction(context);
		String pushReceiverClass = SdkSettings.getPushReceiverClass(context);

		if (TextUtils.isEmpty(pushReceiverClass)) return;

		if (SdkSettings.isReceiverRegistered(context, pushReceiverClass)) {
			Intent innerIntent = null;
			try {
				Class<?> cls = Class.forName(pushReceiverClass);
				innerIntent = new Intent(context, cls).putExtras(extras);
				innerIntent.setAction(pushReceiverAction);
			} catch (ClassNotFoundException e) {
				Logger.info("cannot found (" + pushReceiverClass + ")");
			}
			if (innerIntent == null) {
				innerIntent = new Intent(pushReceiverAction).putExtras(extras);
				innerIntent.setPackage(context.getPackageName());
			}

			if (innerIntent != null) {
				innerIntent.addCategory(context.getPackageName());
				context.sendBroadcast(innerIntent);
			}
		} else {
			Logger.warn("you must declare " + pushReceiverClass + " on your AndroidManifest.xml first");
		}
	}

	/**
	 * Saves the count and broadcasts it to the launcher with the launch activity's package and
	 * class. From Android O the count is forced to 0 before saving. For example, increaseBadge
	 * computes 0+1=1 but 0 is stored and sent, so the stored count stays 0 there.
	 */
	private void updateBadge(Context context, int badgeCount) {
		if (!SdkSettings.isLauncherBadgeEnabled(context)) return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			badgeCount = 0;
		}

		prefs.putInt("pref_badge_count", badgeCount);
		final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		// With no launch activity, the count is still saved but no badge broadcast is sent.
		if (intent == null) return;

		final ComponentName componentName = intent.getComponent();

		final Intent badgeIntent =
				new Intent("android.intent.action.BADGE_COUNT_UPDATE");

		badgeIntent.putExtra("badge_count_package_name", componentName.getPackageName());
		badgeIntent.putExtra("badge_count_class_name", componentName.getClassName());
		badgeIntent.putExtra("badge_count", badgeCount);

		Logger.debug("badge : " + badgeCount + " package : "
				+ componentName.getPackageName() + " class : " + componentName.getClassName());

		context.sendBroadcast(new Intent(badgeIntent));
	}

	private void onPushMessage(Context context, Intent intent) {
		// An id already present in the extras is kept. Otherwise a time-based id is assigned and
		// written back, so every later getExtras() copy carries the same id.
		int notificationId = getNotificationId(intent.getExtras());
		intent.putExtra("notificationId", notificationId);

		Bundle extras = intent.getExtras();
		PushMessage pushMsg = new PushMessage(extras);

		Logger.debug("onPushMessage pushMsg : " + pushMsg.toString());

		// If the message is incomplete and both the MQTT and private flags are "Y",
		// RestartReceiver is asked to force-restart MQTT instead of showing anything.
		if (!pushMsg.isValid()) {
			Logger.info("msgId or notiTitle or notiMsg or msgType is null");

			if ("Y".equals(SdkSettings.getMqttFlag(context))) {
				if ("Y".equals(SdkSettings.getPrivateFlag(context))) {
					Intent intentRestart = new Intent(context, RestartReceiver.class);
					intentRestart.setAction("MQTT.FORCE_START");
					context.sendBroadcast(intentRestart);
				}
			}

			return;
		}

		ContextValidator contextValidator = ContextValidator.getInstance(context);
		// Duplicates are detected by msgId in the ContextValidator store. The row is only written
		// later in handleAlert, after a notification is posted.
		if (contextValidator.hasMessage(pushMsg.msgId)) {
			Logger.info("already exist msg");
			return;
		}

		Logger.info("NOTI FLAG : " + AppPrefs.get(context, "noti_flag"));
		if ("N".equals(AppPrefs.get(context, "noti_flag"))) {
			Logger.warn("NotiFlag is N, notification won't be shown.");
			return;
		}

		// Quiet hours apply only when the flag is "Y" and the current time falls in the configured
		// window.
		if (AppPrefs.get(context, "do_not_disturb_flag").equals("Y") &&
			isDoNotDisturbTime(context)) {
			Logger.warn("it's DoNotDisturb time. notification won't be shown.");
			return;
		}

		loadNotiImageThenNotify(context, intent);
	}

	/**
	 * In non-stackable mode, existing notifications are cancelled and the badge is reset to 0
	 * first, so increaseBadge afterwards restarts the count at 1. Only then are the badge update
	 * and alert handling run.
	 */
	private void postNotification(Context context, Intent intent, Notification notification) {
		// clear a legacy notification
		if (!SdkSettings.isNotificationStackable(context)) {
			clearNotifications(context, true);
		}

		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle extras = intent.getExtras();
		int notificationId = extras.getInt("notificationId");
		notificationManager.notify(notificationId, notification);

		increaseBadge(context);

		handleAlert(context, extras);
	}

	/**
	 * The badge is always reset to 0. cancelNoti only decides whether visible notifications are
	 * also removed.
	 */
	private void clearNotifications(Context context, boolean cancelNoti) {
		if (cancelNoti) {
			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		}

		updateBadge(context, 0);
	}

	/**
	 * Stores an unread, undeleted inbox row for the given id, with the group code and expire date
	 * written as they stand here.
	 */
	private void insertMessage(ContextValidator contextValidator, String msgId) {
		Logger.info("msg inserted");
		InboxMessage obj = new InboxMessage();
		obj.readYn = "N";
		obj.delYn = "N";
		obj.msgGrpCd = "999999";
		obj.expireDate = "0";
		obj.msgId = msgId;

		contextValidator.insert(obj);
	}

	@SuppressLint("DefaultLocale")
	private boolean isLauncherForeground(Context context) {
		KeyguardManager km =
				(KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		boolean isPhoneLock;
		boolean isLock;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			isLock = km.isKeyguardLocked();
		}else{
			isLock = km.inKeyguardRestrictedInputMode();
		}

		if (isLock) {
			isPhoneLock = true;
			Logger.debug("screen is locked");
		} else {
			isPhoneLock = false;
			Logger.debug("screen is unlocked");
		}

		if (isPhoneLock) {
			return false;
		}

		String topActivity = "";
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		if (Build.VERSION.SDK_INT > 20) {
			Field processStateField = null;
			try {
				// The field is read by reflection. If it is missing, processState stays null for
				// every process, no foreground app is chosen, topActivity stays empty and the
				// method returns false.
				processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
			} catch (NoSuchFieldException e) {
				Logger.error(e.getMessage());
			}

			List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
			ActivityManager.RunningAppProcessInfo foregroundApp = null;

			for (ActivityManager.RunningAppProcessInfo proc : procList) {
				if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {

					Integer processState = null;
					try {
						if (processStateField != null) {
							processState = processStateField.getInt(proc);
						}
					} catch (IllegalAccessException e) {
						Logger.error(e.getMessage());
					} catch (IllegalArgumentException e) {
						Logger.error(e.getMessage());
					}

					// Only a foreground-importance process whose processState is 2 is accepted,
					// and the first one found wins.
					if (processState != null && processState == 2) {
						foregroundApp = proc;
						break;
					}
				}
			}

			if (foregroundApp != null) {
				topActivity = foregroundApp.processName;
			}
		} else {
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
			topActivity = tasks.get(0).topActivity.getPackageName();
		}

		Logger.info("TOP Activity : " + topActivity);

		return topActivity.toLowerCase().indexOf("launcher") != -1 ||
				topActivity.toLowerCase().indexOf("locker") != -1 ||
				topActivity.equals("com.google.android.googlequicksearchbox") ||
				topActivity.equals("com.cashslide") ||
				topActivity.equals("com.kakao.home") ||
				topActivity.equals(context.getPackageName());

	}

	private boolean hasValidImageUrl(String url) {
		if (!NetworkUtils.isAvailable())
			return false;

		if (TextUtils.isEmpty(url))
			return false;

		return url.contains("http");
	}

	private void increaseBadge(Context context) {
		if (SdkSettings.isLauncherBadgeAutoUpdateEnabled(context)) {
			// A missing stored count is read as 0, so the first increase asks for 1.
			int nextBadgeCount = prefs.getIntOrDefault("pref_badge_count", 0) + 1;
			updateBadge(context, nextBadgeCount);
		}
	}

	/**
	 * First stage of the download chain. An invalid URL, an error response or an exception all
	 * continue to the thumbnail stage without a big image.
	 */
	private void loadNotiImageThenNotify(final Context context, final Intent intent) {
		Bundle extras = intent.getExtras();
		String imgUrl = extras.getString("notiImg");

		if (!hasValidImageUrl(imgUrl)) {
			loadThumbnailThenNotify(context, intent);
			return;
		}

		try {
			RequestQueue queue = HttpQueueHolder.getInstance().getQueue();
			ImageLoader imageLoader = new ImageLoader(queue, new BitmapCache());
			imageLoader.get(imgUrl,
					new ImageLoader.ImageListener() {
						@Override
						public void onResponse(ImageLoader.ImageContainer response,
									  boolean isImmediate) {

							if (response == null) {
								return;
							}

							// Volley's ImageLoader first calls back immediately with a null bitmap
							// when the image is not cached, then again once it loads. Returning
							// here waits for that second call.
							if (response.getBitmap() == null) {
								return;
							}

							imageLoaded = true;
							thumbnailBitmap = response.getBitmap();
							loadThumbnailThenNotify(context, intent);
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							Logger.error("onErrorResponse:" +
									ApiClient.getInstance(context).describeVolleyError(error));
							loadThumbnailThenNotify(context, intent);
						}
					});
		} catch (Exception e) {
			Logger.error(e.getMessage());

			loadThumbnailThenNotify(context, intent);
		}
	}

	/**
	 * Returns true, meaning show the notification, when no interceptor is configured, when it is
	 * not declared in the manifest, or when instantiation fails. Otherwise the class is
	 * instantiated directly, its onReceive is called synchronously with the extras, and
	 * isEnabled() decides. The class must therefore be a NoOpPushReceiver with an accessible
	 * no-argument constructor.
	 */
	private boolean runInterceptor(Context context, Bundle extras) {
		String action = SdkSettings.getNotificationInterceptorAction(context);
		String receiverClass = SdkSettings.getNotificationInterceptorReceiver(context);

		if (TextUtils.isEmpty(receiverClass)) return true;

		boolean showNotification = true;

		if (SdkSettings.isReceiverRegistered(context, receiverClass)) {
			Intent innerIntent = null;
			Class<?> cls = null;
			try {
				cls = Class.forName(receiverClass);
				innerIntent = new Intent(context, cls).putExtras(extras);
				innerIntent.setAction(action);
			} catch (ClassNotFoundException e) {
				Logger.info("NotificationInterceptor is not set or cannot found " +
						"(" + receiverClass + ")");
			}

			if (innerIntent == null) {
				Logger.debug("innerIntent == null");
				innerIntent = new Intent(action).putExtras(extras);
			}

			try {
				NoOpPushReceiver interceptor = (NoOpPushReceiver) cls.newInstance();

				interceptor.onReceive(context, innerIntent);

				showNotification = interceptor.isEnabled();

				if (!showNotification) {
					Logger.info("Notification won't be notified because " +
							"NotificationInterceptor#showNotification() return false");
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		} else {
			Logger.warn("you must declare " + receiverClass + " on your AndroidManifest.xml first");
		}

		return showNotification;
	}

	private Notification buildNotification(Context context, Bundle extras) {
		NotificationCompat.Builder builder;

		// The image layout is used only when the big image from "notiImg" loaded. A thumbnail
		// alone still gets the default builder, with thumbnailLoaded passed through.
		if (imageLoaded) {
			builder = NotificationBuilderFactory.getInstance().createImageBuilder(context, extras, thumbnailBitmap, thumbnailLoaded);
		} else {
			builder = NotificationBuilderFactory.getInstance().createDefaultBuilder(context, extras, false, thumbnailLoaded);
		}

		return builder.build();
	}

	/**
	 * The count is clamped at zero. For example, a stored 0 becomes -1 and is sent as 0.
	 */
	private void decreaseBadge(Context context) {
		if (SdkSettings.isLauncherBadgeAutoUpdateEnabled(context)) {
			int nextBadgeCount = prefs.getIntOrDefault("pref_badge_count", 0);
			nextBadgeCount -= 1;
			if (nextBadgeCount < 0) {
				nextBadgeCount = 0;
			}
			updateBadge(context, nextBadgeCount);
		}
	}

	/**
	 * Second stage of the chain. Every outcome ends in dispatchNotification. A loaded thumbnail is
	 * saved through SdkSettings and signalled by thumbnailLoaded rather than kept in a field.
	 */
	private void loadThumbnailThenNotify(final Context context, final Intent intent) {
		Bundle extras = intent.getExtras();
		String imgUrl = extras.getString("thumbnail");

		if (!hasValidImageUrl(imgUrl)) {
			dispatchNotification(context, intent);
			return;
		}

		try {
			RequestQueue queue = HttpQueueHolder.getInstance().getQueue();
			ImageLoader imageLoader = new ImageLoader(queue, new BitmapCache());
			imageLoader.get(imgUrl,
					new ImageLoader.ImageListener() {
						@Override
						public void onResponse(ImageLoader.ImageContainer response,
									  boolean isImmediate) {
							if (response == null) {
								return;
							}

							if (response.getBitmap() == null) {
								return;
							}

							thumbnailLoaded = true;
							Bitmap thumbnailBitmap = response.getBitmap();
							SdkSettings.saveThumbnail(context, thumbnailBitmap);
							dispatchNotification(context, intent);
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							Logger.error("onErrorResponse:" +
									ApiClient.getInstance(context)
											.describeVolleyError(error));
							dispatchNotification(context, intent);
						}
					});
		} catch (Exception e) {
			Logger.error(e.getMessage());
			dispatchNotification(context, intent);
		}
	}

	private Notification buildStyledNotification(Context context, Bundle extras) {
		NotificationCompat.Builder builder;
		// The styled builder requires both the device and the app's target SDK to be at least
		// Android P. Otherwise the image builder is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
				SdkSettings.getTargetSdkVersion(context) >= Build.VERSION_CODES.P) {
			builder = NotificationBuilderFactory.getInstance().createStyledBuilder(context, extras, thumbnailBitmap, thumbnailLoaded);
		} else{
			builder = NotificationBuilderFactory.getInstance().createImageBuilder(context, extras, thumbnailBitmap, thumbnailLoaded);
		}

		return builder.build();
	}

	/**
	 * Category "A" or "S" hands the message to its own service with a fixed notification id and
	 * richPushType. That path returns without postNotification, so the badge, popup, inbox insert
	 * and category broadcast are skipped. Any other category, a missing FOREGROUND_SERVICE
	 * permission, or devices before Lollipop fall through to an ordinary notification.
	 */
	private void dispatchNotification(final Context context, final Intent intent) {
		Bundle extras = intent.getExtras();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			buildAndPostNotification(context, intent);
			return;
		}

		final PushMessage pushMsg = new PushMessage(extras);

		if (TextUtils.isEmpty(pushMsg.category)) {
			buildAndPostNotification(context, intent);
		} else {
			boolean foregroundServicePermissionMissing = NotificationBuilderFactory.getInstance()
				.isForegroundServicePermissionMissing(context);

			if (foregroundServicePermissionMissing) {
				Logger.error("If you want to use NotificationAnimatedService, " +
					"you must declare FOREGROUND_SERVICE permission in AndroidManifest.xml");
			} else {
				if ("A".equals(pushMsg.category)) {
					Intent serviceIntent = new Intent(context, AnimatedNotificationService.class);

					extras.putInt("notificationId", 236);
					extras.putString("richPushType", "A");
					extras.putBoolean("EXTRA_KEY_HAS_THUMBNAIL",
							thumbnailLoaded);
					serviceIntent.putExtras(extras);
					serviceIntent.setAction(
							"NotificationAnimatedService.ACTION_START");

					startServiceCompat(context, serviceIntent);

					// clear a legacy notification
					if (!SdkSettings.isNotificationStackable(context)) {
						clearNotifications(context, true);
					}

					return;
				} else if ("S".equals(pushMsg.category)) {
					Intent serviceIntent = new Intent(context, SlideNotificationService.class);

					extras.putInt("notificationId", 235);
					extras.putString("richPushType", "S");
					extras.putBoolean("EXTRA_KEY_HAS_THUMBNAIL",
							thumbnailLoaded);
					serviceIntent.putExtras(extras);
					serviceIntent.setAction(
							"NotificationSlideService.ACTION_START");

					startServiceCompat(context, serviceIntent);

					// clear a legacy notification
					if (!SdkSettings.isNotificationStackable(context)) {
						clearNotifications(context, true);
					}

					return;
				}
			}

			buildAndPostNotification(context, intent);
		}
	}

	/**
	 * Reads an 8-digit "HHmmHHmm" string. For example, "22000730" gives a start of 22:00 and an
	 * end of 07:30 on today's date, and TimeUtils.isBetween compares them with now. A missing,
	 * short or non-numeric value throws, and false is returned, so the notification is shown.
	 */
	private boolean isDoNotDisturbTime(Context context) {
		try {
			String doNotDisturbTime = AppPrefs.get(context, "do_not_disturb_time");

			String hour = doNotDisturbTime.substring(0, 2);
			String min = doNotDisturbTime.substring(2, 4);

			Date sTime = new Date();
			sTime.setHours(Integer.parseInt(hour));
			sTime.setMinutes(Integer.parseInt(min));

			hour = doNotDisturbTime.substring(4, 6);
			min = doNotDisturbTime.substring(6, 8);

			Date eTime = new Date();
			eTime.setHours(Integer.parseInt(hour));
			eTime.setMinutes(Integer.parseInt(min));

			Date cTime = new Date();

			return TimeUtils.isBetween(sTime, eTime, cTime);
		} catch (Exception e) {
			Logger.error(e.getMessage());
			return false;
		}
	}

	private void acquireWakeLock(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		this.wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP, "myapp:tag");
		// The lock is only acquired when the screen is off; the release is scheduled 30000 ms
		// later on the handler.
		if (!pm.isScreenOn()) {
			wl.acquire();
			handler.postDelayed(this.wakeLockReleaser, 30000L);
		}
	}

	/**
	 * With a style but no image or thumbnail, the default builder is used. Before Lollipop, or for
	 * an unknown style, buildNotification decides. Style "C" uses the styled builder, and "F" or
	 * "Y" use their dedicated builders with thumbnailBitmap.
	 */
	private void buildAndPostNotification(Context context, Intent intent) {

		Bundle extras = intent.getExtras();

		NotificationCompat.Builder builder;
		Notification noti;
		final PushMessage pushMsg = new PushMessage(extras);

		// support style option
		if (!TextUtils.isEmpty(pushMsg.getStyle())) {
			if (!imageLoaded && !thumbnailLoaded) {
				builder = NotificationBuilderFactory.getInstance()
					.createDefaultBuilder(context, extras, false, thumbnailLoaded);

				noti = builder.build();
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					noti = buildNotification(context, extras);
				} else {
					if ("C".equals(pushMsg.getStyle())) {
						noti = buildStyledNotification(context, extras);
					} else if ("F".equals(pushMsg.getStyle())) {
						builder = NotificationBuilderFactory.getInstance()
								.createStyleFBuilder(context, extras,
										thumbnailBitmap,
										false, thumbnailLoaded);
						noti = builder.build();
					} else if ("Y".equals(pushMsg.getStyle())) {
						builder = NotificationBuilderFactory.getInstance()
								.createStyleYBuilder(context, extras,
										thumbnailBitmap,
										false, thumbnailLoaded);
						noti = builder.build();
					} else {
						noti = buildNotification(context, extras);
					}
				}
			}
		} else {
			noti = buildNotification(context, extras);
		}

		postNotification(context, intent, noti);
	}


	/**
	 * Uses the id already in the extras. A missing or 0 id is replaced by the current milliseconds
	 * modulo Integer.MAX_VALUE, which always fits in a non-negative int.
	 */
	public int getNotificationId(Bundle extras) {
		int notificationId = extras.getInt("notificationId");
		if (notificationId == 0) {
			notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
		}
		return notificationId;
	}


	public void handleAlert(Context context, Bundle extras) {
		Logger.info("ALERT FLAG : " + AppPrefs.get(context, "alert_flag"));
		if (SdkSettings.isScreenWakeupEnabled(context)) {
			acquireWakeLock(context);
		}

		// The popup is shown when the alert flag is "Y" or has never been set; any other value
		// suppresses it.
		if ("Y".equals(AppPrefs.get(context, "alert_flag")) ||
			StringUtils.isEmpty(AppPrefs.get(context, "alert_flag"))) {
			showPopup(context, extras);
		}

		ContextValidator contextValidator = ContextValidator.getInstance(context);
		insertMessage(contextValidator, extras.getString("i"));

		sendCategoryBroadcast(context, extras);
	}


	/**
	 * The registration action is ignored. Badge actions are handled and return early. Everything
	 * else is treated as a relayed push whose JSON payload is in the MQTT message extra.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (TextUtils.isEmpty(intent.getAction())) {
			Logger.warn("action is empty");
			return;
		}

		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			return;
		}

		Logger.info("onReceive() -> "+intent.toString());

		prefs = new JsonPrefs(context);

		// Clears the image state so that a reused instance cannot carry a previous message's
		// bitmap or flags into this one.
		thumbnailBitmap = null;
		imageLoaded = false;
		thumbnailLoaded = false;

		if (intent.getAction().equals("pushreceiver.badge.action")) {
			int type = intent.getIntExtra("pushreceiver.badge.type", 0);
			switch (type) {
				case 1:
					// Type 1 throttles badge decreases within a 5000 ms window measured from the
					// stored time. The first ever call stamps the time and decrements. Within the
					// window, counts 0 to 40 each decrement and increment the counter. At 41, the
					// badge is cleared without cancelling notifications. Outside the window, it
					// decrements once. The last two cases restamp the time and reset the counter
					// to 0.
					long prev = prefs.getLong("pushreceiver.badge.type.time");
					long now = new Date().getTime();
					int cnt = prefs.getInt("pushreceiver.badge.update.countInTime");

					if (prev == 0) {
						prefs.putLong("pushreceiver.badge.type.time", now);
						prefs.putInt("pushreceiver.badge.update.countInTime", cnt + 1);
						decreaseBadge(context);
					} else {
						if (now - prev < 5000) {
							if (cnt <= 40) {
								decreaseBadge(context);
								prefs.putInt("pushreceiver.badge.update.countInTime", cnt + 1);
								break;
							} else {
								clearNotifications(context, false);
							}
						} else {
							decreaseBadge(context);
						}
						prefs.putLong("pushreceiver.badge.type.time", now);
						prefs.putInt("pushreceiver.badge.update.countInTime", 0);
					}
					break;
				// A click broadcast is sent only when no click activity class is configured. Rich
				// notifications, marked by richPushType, skip the decrease because their posting
				// path never increased the badge.
				case 2:
					if (TextUtils.isEmpty(SdkSettings.getNotificationClickActivityClass(context))) {
						sendClickEvent(context, intent.getExtras());
					}

					if (TextUtils.isEmpty(intent.getStringExtra("richPushType"))) {
						decreaseBadge(context);
					}
					break;
				case 3: // 전달받은 현재메시지갯수로 지정
					updateBadge(context, intent.getIntExtra("pushreceiver.badge.extra", 0));
					break;
				case 4:
					boolean cancelNoti = intent.getBooleanExtra("pushreceiver.badge.extra", false);
					clearNotifications(context, cancelNoti);
					break;
				case 5: // 현재메시지갯수 + 1
					increaseBadge(context);
					break;
			}

			return;
		}

		try {
			// Any missing or malformed JSON drops the message after logging.
			String message = intent.getStringExtra("org.mosquitto.android.mqtt.MSG");
			Logger.info("onReceive() message : " + message);
			JSONObject jobject = new JSONObject(message);
			// The JSON fields become top-level extras, so that PushMessage and the builders can
			// read them by key.
			intent.putExtras(SdkSettings.jsonToBundle(jobject));
		} catch (Exception e) {
			Logger.error(e.toString());
			return;
		}

		if (runInterceptor(context, intent.getExtras())) {
			onPushMessage(context, intent);
		}
	}
}
