/*
 * Runs a foreground service that shows a push notification whose expanded view cycles through a
 * list of images. onStartCommand parses the image URL list and the frame delay from the push
 * message, downloads the first image with Volley to post the notification, and then fetches the
 * other images into an in-memory map. An AnimateThread advances the shared frameIndex while
 * holding the service's monitor and posts messages to UpdateNotificationHandler, which rebuilds
 * the notification with the current frame. The pause/start and close buttons in the notification
 * send intents back to this same service. onDestroy stops the thread, clears the shared list and
 * map under the same monitor, and cancels queued downloads.
 */
package com.tms.sdk.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import sk.com.talsavia.R;
import com.tms.sdk.popup.ColorExtractor;
import com.tms.sdk.popup.Logger;
import com.tms.sdk.popup.NotificationBuilderFactory;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.core.ApiClient;
import com.tms.sdk.core.HttpQueueHolder;
import com.tms.sdk.model.PushMessage;
import com.tms.sdk.view.BitmapCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimatedNotificationService extends BasePushService {

    /**
     * Intent actions handled by onStartCommand; the notification's pause and close buttons target
     * this service with PAUSE_OR_START and STOP.
     */
    static final String ACTION_START = "NotificationAnimatedService.ACTION_START";
    static final String ACTION_STOP = "NotificationAnimatedService.ACTION_STOP";
    static final String ACTION_PAUSE_OR_START = "NotificationAnimatedService.ACTION_PAUSE_OR_START";

    /**
     * One notification id is used for the foreground notification and for every frame update, so
     * each notify replaces the same entry.
     */
    private static final int ANIMATED_ID = 236;

    /**
     * Message codes for UpdateNotificationHandler. AnimateThread sends UPDATE for each frame,
     * PAUSE after a full cycle and END_ANIMATION when its sleep is interrupted; onStartCommand
     * also sends PAUSE.
     */
    private static final int WHAT_UPDATE_NOTIFICATION = 1;
    private static final int WHAT_ACTION_NOTIFICATION_PAUSE = 3;
    private static final int WHAT_ACTION_END_ANIMATION = 4;
    /**
     * Posted by onDestroy as the last message to the handler.
     */
    private static final int WHAT_REMOVE_ALL = 237;

    private RequestQueue requestQueue;
    /**
     * Downloaded frames keyed by URL. Volley listeners write it, AnimateThread and the handler
     * read it, and onDestroy sets it to null.
     */
    private HashMap<String, Bitmap> bitmapCache;
    /**
     * Frame URLs in display order. loadImageUrls refills it in place, and onDestroy sets it to
     * null under the service monitor.
     */
    private List<String> imageUrls;
    /**
     * Index into imageUrls of the frame on screen. AnimateThread advances it; the handler and the
     * configuration callback read it.
     */
    private int frameIndex;
    /**
     * Milliseconds AnimateThread sleeps between frames, as returned by parseFrameDelay.
     */
    private long frameDelay;
    private AnimateThread animateThread;
    /**
     * Read from the EXTRA_KEY_HAS_THUMBNAIL extra on every onStartCommand call and passed to each
     * builder.
     */
    private boolean hasThumbnail = false;
    /**
     * Created in onCreate and set to null in onDestroy; AnimateThread receives this instance when
     * it is started.
     */
    private static UpdateNotificationHandler handler;
    /**
     * Set by the first ACTION_START. A later start while it is true hands the new message to
     * sendFcmReceiveBroadcast instead of animating it.
     */
    private boolean running = false;
    /**
     * Extras of the latest intent. showNotification stores the dark mode flag in them and reuses
     * them for later frames and badge broadcasts.
     */
    private Bundle savedExtras;
    /**
     * True while a pause/start tap has the animation thread running; showNotification hides the
     * pause button while it is true.
     */
    private boolean paused;
    /**
     * Created and registered only on API 28.
     */
    private ComponentCallbacks configurationCallbacks;

    /**
     * Builds a listener that redraws the current frame when the system dark mode differs from the
     * mode recorded at the last draw. Each early return skips the redraw while no URL list, cached
     * frame or extras exist yet.
     */
    private ComponentCallbacks createConfigurationCallbacks() {
        return new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {

                if (imageUrls == null) {
                    return;
                }

                String url = imageUrls.get(frameIndex);
                if (TextUtils.isEmpty(url)) {
                    return;
                }

                Bitmap image = getCachedBitmap(url);
                if (image == null) {
                    return;
                }

                if (savedExtras == null) {
                    return;
                }

                // showNotification stores darkModeOn at every draw, so the notification is rebuilt
                // once per mode switch and not on other configuration changes.
                boolean darkModeOn = savedExtras.getBoolean("darkModeOn");
                if (NotificationBuilderFactory.getInstance().isDarkMode(getApplicationContext()) != darkModeOn) {
                    Logger.debug("refresh notification for darkMode");
                    showNotification(image, false, savedExtras);
                }
            }

            @Override
            public void onLowMemory() {

            }
        };
    }

    /**
     * The callbacks are registered only on API 28, so unregistering is attempted only there; any
     * exception from the call is ignored.
     */
    private void unregisterConfigurationCallbacks() {
        if (Build.VERSION.SDK_INT == 28) {
            try {
                unregisterComponentCallbacks(configurationCallbacks);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Picks the expanded layout: the night variant on API 28 in dark mode, the v31 layout when
     * both the device and the app target API 31 or later, and otherwise the default. The v31 check
     * runs last and overrides any earlier choice.
     */
    private RemoteViews buildExpandedRemoteViews() {

        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_animated_expanded);

        if (Build.VERSION.SDK_INT == 28) {
            if (NotificationBuilderFactory.getInstance().isDarkMode(getApplicationContext())) {
                rv = new RemoteViews(getPackageName(), R.layout.notification_animated_expanded_night);
            }
        }

        if (Build.VERSION.SDK_INT >= 31 && SdkSettings.getTargetSdkVersion(getApplicationContext()) >= 31) {
            rv = new RemoteViews(getPackageName(), R.layout.notification_animated_expanded_v31);
        }

        return rv;
    }

    /**
     * With FLAG_UPDATE_CURRENT, a new PendingIntent with the same request code replaces the extras
     * of the old one. FLAG_IMMUTABLE is added from API 30.
     */
    private int pendingIntentFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 30) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Advances frameIndex with wraparound; with 4 URLs, index 3 becomes 0. Its only caller,
     * AnimateThread, holds the service monitor while calling it.
     */
    private int nextFrameIndex() {
        frameIndex++;
        if (frameIndex >= imageUrls.size()) {
            frameIndex = 0;
        }
        return frameIndex;
    }

    /**
     * Returns the delay in milliseconds. It is 1000 when ft is empty or not a number; otherwise
     * the parsed value, raised to at least 250. For example, "100" gives 250 and "600" gives 600.
     */
    private long parseFrameDelay(String frameTime) {
        long frameDelay = 1000L;

        if (TextUtils.isEmpty(frameTime)) {
            return frameDelay;
        }

        try {
            frameDelay = Long.parseLong(frameTime);
            if (frameDelay < 250L) {
                frameDelay = 250L;
            }
            Logger.info("getFrameDelayTime : " + frameDelay);
        } catch (Exception e) {
        }

        return frameDelay;
    }

    /**
     * Refills the shared imageUrls list in place from the "img" field of the contents JSON, which
     * holds a JSON array encoded as a string. With empty contents, an empty img value, an empty
     * array or a JSON error the list stays empty, and onStartCommand then stops the service.
     */
    private List<String> loadImageUrls(PushMessage pushMessage) {

        if (imageUrls == null) {
            imageUrls = new ArrayList<>();
        }

        imageUrls.clear();

        String contents = pushMessage.contents;
        if (TextUtils.isEmpty(contents)) {
            return imageUrls;
        }

        try {
            JSONObject jsonObject = new JSONObject(contents);
            // getString throws JSONException when "img" is missing; the catch below handles it.
            String imgString = jsonObject.getString("img");
            if (TextUtils.isEmpty(imgString)) {
                return imageUrls;
            }
            JSONArray jsonArray = new JSONArray(imgString);
            if (jsonArray.length() == 0) {
                return imageUrls;
            }
            imageUrls.add(jsonArray.getString(0));
            for (int i = 0; i < jsonArray.length(); i++) {
                imageUrls.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return imageUrls;
    }

    /**
     * Rebuilds the whole notification for one frame. It picks a builder by message style,
     * optionally takes text and button colors from the frame bitmap, and fills the expanded
     * RemoteViews with the frame and the pause and close buttons. It then posts the notification
     * under ANIMATED_ID and keeps the extras, with the current dark mode added, as savedExtras.
     */
    private void showNotification(Bitmap image, boolean startForeground, Bundle extras) {

        Context context = getApplicationContext();
        PushMessage pushMessage = new PushMessage(extras);

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        androidx.core.app.NotificationCompat.Builder builder = null;

        // An empty style uses the default builder, "F" and "Y" each use their own builder, and any
        // other value uses the fallback builder.
        if (TextUtils.isEmpty(pushMessage.getStyle())) {
            builder = NotificationBuilderFactory.getInstance().createDefaultBuilder(context, extras, image, true, hasThumbnail);
        } else if ("F".equals(pushMessage.getStyle())) {
            builder = NotificationBuilderFactory.getInstance().createStyleFBuilder(context, extras, image, true, hasThumbnail);
        } else if("Y".equals(pushMessage.getStyle())) {
            builder = NotificationBuilderFactory.getInstance().createStyleYBuilder(context, extras, image, true, hasThumbnail);
        } else {
            builder = NotificationBuilderFactory.getInstance().createFallbackBuilder(context, extras, image, hasThumbnail);
        }

        int notiIconId = NotificationBuilderFactory.getInstance().getNotificationIconId(context);

        Bitmap thumbnail = NotificationBuilderFactory.getInstance().getThumbnail(context, image, hasThumbnail);

        boolean isColorize = NotificationBuilderFactory.getInstance().isColorize(pushMessage);
        int messageTextColor = 0;
        int buttonTextColor = 0;

        int buttonColorLight = 0;
        int buttonColorDark = 0;

        // With colorize on, all colors come from the image and the button text matches the message
        // text. Otherwise only the message text color is set, and the button colors stay 0.
        if (isColorize) {
            ColorExtractor extractor = new ColorExtractor(context, image);
            messageTextColor = extractor.getTextColor();
            buttonTextColor = messageTextColor;
            buttonColorLight = extractor.getAdjustedColor();
            buttonColorDark = extractor.getDominantColor();
        } else {
            messageTextColor = NotificationBuilderFactory.getInstance().getMessageTextColor(context, isColorize);
        }

        RemoteViews rv = buildExpandedRemoteViews();

        // the thumbnail may be replaced according to the SDK settings
        if (SdkSettings.isNotificationShowLargeIconWhenExpanded(context)) {
            // Applies only when the large icon is shown in the expanded view. The thumbnail
            // setting then picks the image-based thumbnail or the default one; otherwise the
            // thumbnail computed above is kept.
            if (SdkSettings.isNotificationShowThumbnailWhenExpanded(context)) {
                thumbnail = NotificationBuilderFactory.getInstance().getThumbnail(context, image, hasThumbnail);
            } else {
                thumbnail = NotificationBuilderFactory.getInstance().getDefaultThumbnail(context);
            }
        }

        NotificationBuilderFactory.getInstance().bindExpandedViews(context, rv, pushMessage, notiIconId, thumbnail
                , isColorize, messageTextColor, buttonTextColor
                , buttonColorLight, buttonColorDark, true);

        NotificationBuilderFactory.getInstance().applyViewSettings(context, rv);

        NotificationBuilderFactory.getInstance().setImage(context, rv, image);

        // The pause button appears, with a click intent, only while paused is false. Request codes
        // 3 and 2 keep the pause and close PendingIntents apart.
        if(paused) {
            rv.setViewVisibility(R.id.notification_imageview_pause, View.GONE);
        } else {
            rv.setViewVisibility(R.id.notification_imageview_pause, View.VISIBLE);
            Intent pauseIntent = new Intent(context, AnimatedNotificationService.class);
            pauseIntent.putExtras(extras);
            pauseIntent.setAction(ACTION_PAUSE_OR_START);
            PendingIntent pendingPause = PendingIntent.getService(context, 3, pauseIntent, pendingIntentFlags());
            rv.setOnClickPendingIntent(R.id.notification_relativelayout_pause, pendingPause);
        }

        Intent closeIntent = new Intent(context, AnimatedNotificationService.class);
        closeIntent.putExtras(extras);
        closeIntent.setAction(ACTION_STOP);
        PendingIntent pendingClose = PendingIntent.getService(context, 2, closeIntent, pendingIntentFlags());
        rv.setOnClickPendingIntent(R.id.notification_relativelayout_close, pendingClose);


        builder.setCustomBigContentView(rv);
        // Keeps each per-frame notify silent after the first alert.
        builder.setOnlyAlertOnce(true);

        // Only the first draw from ACTION_START asks for the foreground; later frames only call
        // notify with the same id.
        if (startForeground) {
            startForeground(ANIMATED_ID, builder.build());
        }

        // Written into the caller's bundle, which becomes savedExtras, so the configuration
        // callback compares against the mode at this draw.
        extras.putBoolean("darkModeOn"
                , NotificationBuilderFactory.getInstance().isDarkMode(context));

        savedExtras = extras;

        mNotifyMgr.notify(ANIMATED_ID, builder.build());
    }

    /**
     * On API 26 and later, onStartCommand calls this before the first image exists, so the service
     * is in the foreground during the download. The first frame later replaces this notification
     * under the same id.
     */
    private void startForegroundNotification(Bundle extras) {
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        androidx.core.app.NotificationCompat.Builder builder = NotificationBuilderFactory.getInstance().createForegroundBuilder(getApplicationContext(), extras, true, hasThumbnail);
        builder.setOnlyAlertOnce(true);
        startForeground(ANIMATED_ID, builder.build());
        mNotifyMgr.notify(ANIMATED_ID, builder.build());
    }

    /**
     * Queues a message with the given code; the handler processes it on its own thread, not on the
     * caller's thread.
     */
    private void sendCommand(UpdateNotificationHandler handler, int command) {
        Message msg = handler.obtainMessage();
        msg.what = command;
        handler.sendMessage(msg);
    }

    // 이미지 파일 다운로드 및 캐쉬에 적재
    private void loadImages(List<String> imageUrls) {

        // Requests every non-empty URL that is not already in bitmapCache. Each success stores the
        // bitmap under its URL; failures are only logged, and AnimateThread skips the frames that
        // are still missing. Each URL gets a new BitmapCache and ImageLoader on the service's
        // request queue.
        for(int i = 0; i < imageUrls.size(); i++) {

            String url = imageUrls.get(i);
            if (TextUtils.isEmpty(url)) {
                continue;
            }

            if(bitmapCache.containsKey(url)) {
                continue;
            }

            // Copied into a final local so the listener's log message can use it.
            final int index = i;
            BitmapCache imageCache = new BitmapCache();
            ImageLoader imageLoader = new ImageLoader(requestQueue, imageCache);
            imageLoader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                    if (response == null) {
                        return;
                    }

                    if (response.getBitmap() == null) {
                        return;
                    }

                    Bitmap image = response.getBitmap();
                    Logger.debug("requestImageList() image " + index + " loading is complete " + url);
                    bitmapCache.put(url, image);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.error("onErrorResponse:" + ApiClient.getInstance(getApplicationContext()).describeVolleyError(error));
                }
            });
        }
    }

    /**
     * Returns null when the map is gone after onDestroy or when the URL has not finished
     * downloading.
     */
    private Bitmap getCachedBitmap(String url) {

        if (bitmapCache == null) {
            return null;
        }

        if (bitmapCache.containsKey(url)) {
            return bitmapCache.get(url);
        }

        return null;
    }

    /**
     * Sent from onCreate: badge type 5 to PushReceiver, with no push extras.
     */
    private void sendBadgeClearBroadcast() {
        Intent intent = new Intent(getApplicationContext(), PushReceiver.class);
        intent.setAction("pushreceiver.badge.action");
        intent.putExtra("pushreceiver.badge.type", 5);
        sendBroadcast(intent);
    }

    /**
     * Sent from onDestroy with badge type 1. It copies savedExtras, so it runs before onDestroy
     * clears them.
     */
    private void sendBadgeBroadcast() {
        Intent intent = new Intent(getApplicationContext(), PushReceiver.class);
        intent.setAction("pushreceiver.badge.action");
        intent.putExtra("pushreceiver.badge.type", 1);
        intent.putExtras(savedExtras);
        sendBroadcast(intent);

    }

    /**
     * Interrupts and drops any previous thread before starting a new one.
     */
    private void startAnimating() {
        stopAnimating();

        animateThread = new AnimateThread(handler);
        animateThread.start();
        Logger.info("animateThread is started");
    }

    /**
     * The interrupt makes the thread's sleep throw, and the thread then sends
     * WHAT_ACTION_END_ANIMATION. Setting the field to null also fails the thread's loop condition.
     */
    private void stopAnimating() {

        if (animateThread == null) {
            return;
        }

        if (!animateThread.isInterrupted()) {
            animateThread.interrupt();
        }

        animateThread = null;
    }

    /**
     * Dark mode redraws are set up only on API 28, the same level that gets the night layout in
     * buildExpandedRemoteViews.
     */
    private void registerConfigurationCallbacks() {
        if (Build.VERSION.SDK_INT == 28) {
            configurationCallbacks = createConfigurationCallbacks();
            registerComponentCallbacks(configurationCallbacks);
        }
    }

    /**
     * Sets up state that onStartCommand relies on: the URL list, the bitmap map, the handler, and
     * a started Volley queue obtained from HttpQueueHolder with 4 passed in.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        bitmapCache = new HashMap<String, Bitmap>();
        imageUrls = new ArrayList<String>();
        handler = new UpdateNotificationHandler(AnimatedNotificationService.this);
        paused = false;
        frameIndex = 0;

        requestQueue = HttpQueueHolder.getInstance().newQueue(4);
        requestQueue.start();
        sendBadgeClearBroadcast();
        registerConfigurationCallbacks();
    }

    /**
     * Tears down in this order: badge broadcast (which needs savedExtras), stop the thread, drop
     * the handler, clear the list and map, cancel all downloads, and leave the foreground.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("NotificationAnimatedService onDestroy()");
        sendBadgeBroadcast();
        unregisterConfigurationCallbacks();

        if (animateThread != null) {

            if (!animateThread.isInterrupted()) {
                animateThread.interrupt();
            }

            animateThread = null;
        }

        if (handler != null) {
            handler.sendEmptyMessage(WHAT_REMOVE_ALL);
            handler = null;
        }

        // AnimateThread holds the same monitor while it reads imageUrls, so it sees either the
        // full list or null, and stops on null.
        synchronized (this) {
            if (imageUrls != null) {
                imageUrls.clear();
                imageUrls = null;
            }

            if (bitmapCache != null) {
                bitmapCache.clear();
                bitmapCache = null;
            }
        }

        if (savedExtras != null) {
            savedExtras.clear();
            savedExtras = null;
        }

        if (requestQueue != null) {
            // The filter accepts every request, so all pending downloads are cancelled.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
            requestQueue = null;
        }

        paused = false;
        running = false;
        stopForeground(true);
        stopSelf();
    }

    /**
     * Every intent, including the button intents, carries the push extras, which are parsed again
     * on each call; this refreshes imageUrls and frameDelay. A null intent, an empty action,
     * missing extras or no image URLs stop the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        this.hasThumbnail = intent.getBooleanExtra("EXTRA_KEY_HAS_THUMBNAIL", false);

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        savedExtras = intent.getExtras();
        PushMessage pushMessage = new PushMessage(savedExtras);
        // loadImageUrls changes the list that AnimateThread reads, so it runs under the same
        // monitor.
        synchronized (this) {
            imageUrls = loadImageUrls(pushMessage);
        }
        if (imageUrls.size() == 0) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        frameDelay = parseFrameDelay(pushMessage.ft);

        if (ACTION_START.equals(action)) {

            // A start while already running asks the service to stop and passes the new message to
            // the receive broadcast path instead.
            if(running) {
                stopSelf();
                super.sendFcmReceiveBroadcast(getApplicationContext(), savedExtras);
                return Service.START_NOT_STICKY;
            }

            // The extras go to PushReceiver.handleAlert before the first frame is posted.
            new PushReceiver().handleAlert(getApplicationContext(), savedExtras);
            running = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundNotification(savedExtras);
            }

            frameIndex = 0;

            final String url = imageUrls.get(0);
            Bitmap image = getCachedBitmap(url);

            // If frame 0 is not cached, it is downloaded first. Only after it arrives is the
            // notification posted and are the other frames fetched, so loadImages skips frame 0 as
            // already cached. A download failure stops the service.
            if (image == null) {
                BitmapCache imageCache = new BitmapCache();
                ImageLoader imageLoader = new ImageLoader(requestQueue, imageCache);
                imageLoader.get(url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                        if (response == null) {
                            return;
                        }

                        if (response.getBitmap() == null) {
                            return;
                        }

                        Bitmap image = response.getBitmap();
                        Logger.debug("action_start image 0 is cashed " + url);
                        bitmapCache.put(url, image);
                        showNotification(image, true, savedExtras);
                        loadImages(imageUrls);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error("onErrorResponse:" + ApiClient.getInstance(getApplicationContext()).describeVolleyError(error));
                        stopSelf();
                    }
                });
            } else {
                showNotification(image, true, savedExtras);
            }

        } else if (ACTION_PAUSE_OR_START.equals(action)) {
            // Toggles the animation. When paused is true, a tap clears it, stops the thread and
            // redraws the current frame with the pause button shown. Otherwise it sets paused and
            // starts animating from the current frameIndex.
            if(paused) {
                paused = false;
                stopAnimating();
                sendCommand(handler, WHAT_ACTION_NOTIFICATION_PAUSE);
            } else {
                paused = true;
                startAnimating();
            }

        } else {
            // ACTION_STOP and any other action end the service
            stopSelf();
        }

        return Service.START_NOT_STICKY;
    }


    /**
     * Holds the service through a weak reference so queued messages don't keep a destroyed service
     * alive. Every message is ignored once the service, its list or its map is gone.
     */
    static class UpdateNotificationHandler extends Handler {

        private final WeakReference<AnimatedNotificationService> serviceRef;

        public UpdateNotificationHandler(AnimatedNotificationService service) {
            serviceRef = new WeakReference<AnimatedNotificationService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AnimatedNotificationService service = serviceRef.get();
            if (service == null) {
                return;
            }

            if (service.imageUrls == null) {
                return;
            }

            if (service.bitmapCache == null) {
                return;
            }

            // UPDATE and PAUSE both redraw the frame at this URL; paused decides whether the pause
            // button is shown.
            String url = service.imageUrls.get(service.frameIndex);
            int command = msg.what;

            Logger.debug("UpdateNotificationHandler " + service.frameIndex + " command : " + command + " url : " + url);
            switch (command) {

                case WHAT_UPDATE_NOTIFICATION :
                case WHAT_ACTION_NOTIFICATION_PAUSE :
                    Bitmap image = service.getCachedBitmap(url);
                    service.showNotification(image, false, service.savedExtras);
                    break;

                // After the thread is interrupted, paused is cleared. If the map holds fewer
                // bitmaps than there are URLs, loadImages requests those not yet cached.
                case WHAT_ACTION_END_ANIMATION:
                    service.paused = false;
                    service.stopAnimating();

                    if (service.imageUrls.size() != service.bitmapCache.size()) {
                        service.loadImages(service.imageUrls);
                    }
                    break;

                case WHAT_REMOVE_ALL:
                    removeMessages(WHAT_REMOVE_ALL);
                    break;
            }
        }
    }

    /**
     * Steps through the frames. Under the service monitor it advances frameIndex, skipping frames
     * whose bitmap isn't cached; it then asks the handler to redraw and sleeps frameDelay
     * milliseconds.
     */
    class AnimateThread extends Thread {

        private UpdateNotificationHandler handler;

        public AnimateThread(UpdateNotificationHandler handler) {
            this.handler = handler;
        }

        public void run() {
            super.run();

            try {
                // The condition reads the service's current animateThread field, so stopAnimating
                // setting it to null also ends this loop.
                while (animateThread != null && animateThread.isInterrupted() == false) {
                    synchronized (AnimatedNotificationService.this) {
                        // The list is nulled once the service is destroyed.
                        if (imageUrls == null) {
                            break;
                        }
                        frameIndex = nextFrameIndex();

                        String url = imageUrls.get(frameIndex);
                        Bitmap image = getCachedBitmap(url);
                        if (image == null) {
                            // Skips forward past frames that are not cached. For example, with
                            // frames 0 to 3 and frame 2 missing, index 1 steps to 2 and then to 3.
                            do {
                                frameIndex = nextFrameIndex();
                                url = imageUrls.get(frameIndex);
                            } while (getCachedBitmap(url) == null);
                        }
                    }

                    // Landing on index 0 means a full cycle is done. paused is cleared, the frame
                    // is redrawn with the pause button, and the thread interrupts itself and
                    // leaves the loop without sending END_ANIMATION.
                    if (frameIndex == 0) { // is completed animating ,...
                        paused = false;
                        sendCommand(handler, WHAT_ACTION_NOTIFICATION_PAUSE);
                        interrupt();
                        break;
                    }

                    sendCommand(handler, WHAT_UPDATE_NOTIFICATION);

                    Thread.sleep(frameDelay);
                }
            } catch (InterruptedException ex) {
                Logger.info("animateThread is stoppped");
                // An interrupt during sleep ends up here. END_ANIMATION makes the handler clear
                // paused and request any missing frames again.
                sendCommand(handler, WHAT_ACTION_END_ANIMATION);

            }
        }
    }
}
