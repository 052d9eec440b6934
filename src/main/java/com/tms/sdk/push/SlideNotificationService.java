/*
 * Foreground service that shows a push message's images as a slideshow inside an expanded
 * notification with previous, next and close buttons. ACTION_START parses image URLs from the
 * message's "img" field, loads the first image, shows it as notification 235, then preloads the
 * rest into mImageCache. ACTION_PREV and ACTION_NEXT move currentIndex around the list with
 * wraparound and redraw from the cache, while any other action stops the service. The buttons'
 * PendingIntents restart this same service with those actions and the same extras. Badge
 * broadcasts go to PushReceiver on create and destroy, and on Android 9 a configuration listener
 * redraws when dark mode changes.
 */
package com.tms.sdk.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import sk.com.talsavia.R;
import sk.com.talsavia.R;
import com.tms.sdk.popup.ColorExtractor;
import com.tms.sdk.popup.Logger;
import com.tms.sdk.popup.NotificationBuilderFactory;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.popup.TimeUtils;
import com.tms.sdk.model.PushMessage;
import com.tms.sdk.core.ApiClient;
import com.tms.sdk.core.HttpQueueHolder;
import com.tms.sdk.view.BitmapCache;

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

public class SlideNotificationService extends BasePushService {
    /**
     * Set by the first ACTION_START and cleared in onDestroy; another ACTION_START while it is
     * true is treated as a duplicate message.
     */
    private boolean      started = false;
    /**
     * Read from every incoming intent's EXTRA_KEY_HAS_THUMBNAIL and passed to each notification
     * builder call.
     */
    private boolean      hasThumbnail = false;
    /**
     * Index into mImageList of the slide on screen; changed only through previousIndex and
     * nextIndex, which wrap around the list.
     */
    private int          currentIndex;
    private List<String> mImageList;
    /**
     * Bitmaps keyed by URL; a slide can be navigated to only once its URL has an entry here.
     */
    private HashMap<String, Bitmap> mImageCache;
    private RequestQueue mQueue;
    /**
     * Extras of the last shown message. showNotification adds darkModeOn to it, and the badge
     * reset and the dark-mode refresh read it.
     */
    private Bundle mExtras;

    /**
     * Returns null both when the cache has been released in onDestroy and when the URL has not
     * finished loading.
     */
    private Bitmap getBitmap(String url) {
        if (mImageCache == null) {
            return null;
        }

        if (mImageCache.containsKey(url)) {
            return mImageCache.get(url);
        }

        return null;
    }

    /**
     * Clears and refills the same mImageList instance, so each intent rebuilds the list from its
     * own extras. The "img" value is parsed as JSON array text and empty entries are skipped:
     * ["a.png","","b.png"] yields a.png, b.png. A missing "img" key throws, is logged, and leaves
     * the list empty.
     */
    private List<String> parseImageList(Bundle extras) {
        List<String> imageList = mImageList;
        imageList.clear();

        PushMessage pm = new PushMessage(extras);
        String contents = pm.contents;
        if (!TextUtils.isEmpty(contents)) {
            try {
                JSONObject json = new JSONObject(contents);
                String img = json.getString("img");

                if (TextUtils.isEmpty(img)) {
                    return imageList;
                }

                JSONArray arr = new JSONArray(img);
                for (int i = 0; i < arr.length(); i++) {
                    if (!TextUtils.isEmpty(arr.getString(i))) {
                        imageList.add(arr.getString(i));
                    }
                }
                return imageList;

            } catch (JSONException e) {
                Logger.error("parsed error : " + e.toString());
            }
        }

        return imageList;
    }

    /**
     * Broadcasts badge type 5 to PushReceiver; sent once from onCreate.
     */
    private void sendBadgeUpdate() {

        Intent intent = new Intent(getApplicationContext(), PushReceiver.class);
        intent.setAction("pushreceiver.badge.action");
        intent.putExtra("pushreceiver.badge.type", 5);

        sendBroadcast(intent);
    }

    /**
     * Broadcasts badge type 1 with the last message's extras; onDestroy calls it before clearing
     * mExtras.
     */
    private void sendBadgeReset() {

        Intent intent = new Intent(getApplicationContext(), PushReceiver.class);
        intent.setAction("pushreceiver.badge.action");
        intent.putExtra("pushreceiver.badge.type", 1);
        intent.putExtras(mExtras);
        sendBroadcast(intent);
    }

    /**
     * Builds the whole notification for one slide and posts it as id 235. The message style picks
     * the builder: no style gives the default builder, "F" and "Y" their own builders, and any
     * other value the fallback builder. When isForeGround is set, the service is first promoted to
     * the foreground with the same notification.
     */
    private void showNotification(Bitmap thumbnail, boolean isForeGround, Bundle extras) {
        Context ctx = getApplicationContext();
        NotificationCompat.Builder nb;
        PushMessage pm = new PushMessage(extras);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (TextUtils.isEmpty(pm.getStyle())) {
            nb = NotificationBuilderFactory.getInstance().createDefaultBuilder(ctx, extras, thumbnail, true, hasThumbnail);
        } else if ("F".equals(pm.getStyle())) {
            nb = NotificationBuilderFactory.getInstance().createStyleFBuilder(ctx, extras, thumbnail, true, hasThumbnail);
        } else if ("Y".equals(pm.getStyle())) {
            nb = NotificationBuilderFactory.getInstance().createStyleYBuilder(ctx, extras, thumbnail, true, hasThumbnail);
        } else {
            nb = NotificationBuilderFactory.getInstance().createFallbackBuilder(ctx, extras, thumbnail, hasThumbnail);
        }

        SdkSettings.getIconResId(ctx);
        int smallResId = NotificationBuilderFactory.getInstance().getNotificationIconId(ctx);
        TimeUtils.getCurrentTime();

        Bitmap largeIcon;

        largeIcon = NotificationBuilderFactory.getInstance().getThumbnail(ctx, thumbnail, hasThumbnail);

        boolean isColorize= NotificationBuilderFactory.getInstance().isColorize(pm);

        int baseColor;
        int miniature = 0;
        int backGround = 0 ;
        int textColor = 0;

        // With colorize on, all colors are derived from the slide bitmap and miniature repeats the
        // adjusted color; otherwise only baseColor gets a value and the other three stay 0.
        if (isColorize) {
            ColorExtractor colorExtractor = new ColorExtractor(ctx, thumbnail);

            baseColor = colorExtractor.getAdjustedColor();
            backGround = colorExtractor.getDominantColor();
            textColor = colorExtractor.getTextColor();
            miniature = baseColor;
        }else{
            baseColor = NotificationBuilderFactory.getInstance().getMessageTextColor(ctx, isColorize); //없을때 기본값
        }

        RemoteViews rv = buildRemoteViews();

        Bitmap resBitmap = null;
        // Expanded large icon: if large icons are shown when expanded, the second setting chooses
        // between the slide thumbnail and the default thumbnail; otherwise it reuses the collapsed
        // large icon.
        if(SdkSettings.isNotificationShowLargeIconWhenExpanded(ctx)) {
            if(SdkSettings.isNotificationShowThumbnailWhenExpanded(ctx)) {
                resBitmap = NotificationBuilderFactory.getInstance().getThumbnail(ctx, thumbnail, hasThumbnail);
            } else {
                resBitmap = NotificationBuilderFactory.getInstance().getDefaultThumbnail(ctx);
            }
        } else {
            resBitmap = largeIcon;
        }

        NotificationBuilderFactory.getInstance().bindExpandedViews(ctx, rv, pm, smallResId, resBitmap, isColorize, baseColor, miniature, backGround, textColor, true);

        NotificationBuilderFactory.getInstance().applyViewSettings(ctx, rv);

        // 씬 이미지 셋팅
        NotificationBuilderFactory.getInstance().setImage(ctx, rv, thumbnail);

        // Each button gets its own action and request code (1, 2, 3), so the three PendingIntents
        // stay separate; each carries the current extras back into onStartCommand.
        Intent intentPrev = new Intent(ctx, SlideNotificationService.class);
        intentPrev.setAction("NotificationSlideService.ACTION_PREV");
        intentPrev.putExtras(extras);
        PendingIntent pendingPrev = PendingIntent.getService(ctx, 1, intentPrev, pendingIntentFlags());
        rv.setOnClickPendingIntent(R.id.notification_relativelayout_back, pendingPrev);

        Intent intentNext = new Intent(ctx, SlideNotificationService.class);
        intentNext.setAction("NotificationSlideService.ACTION_NEXT");
        intentNext.putExtras(extras);
        PendingIntent pendingNext = PendingIntent.getService(ctx, 2, intentNext, pendingIntentFlags());
        rv.setOnClickPendingIntent(R.id.notification_imageview_next, pendingNext);

        Intent intentStop = new Intent(ctx, SlideNotificationService.class);
        intentStop.setAction("NotificationSlideService.ACTION_STOP");
        intentStop.putExtras(extras);
        PendingIntent pendingStop = PendingIntent.getService(ctx, 3, intentStop, pendingIntentFlags());
        rv.setOnClickPendingIntent(R.id.notification_relativelayout_close, pendingStop);

        nb.setCustomBigContentView(rv);

        // Every slide change reposts id 235; setOnlyAlertOnce keeps these redraws from alerting
        // again.
        nb.setOnlyAlertOnce(true);

        if (isForeGround) {
            startForeground(235, nb.build());
        }

        // The dark-mode state at drawing time is saved with the extras, so the configuration
        // listener can later tell whether the theme has flipped.
        extras.putBoolean("darkModeOn", NotificationBuilderFactory.getInstance().isDarkMode(ctx));
        mExtras = extras;

        nm.notify(235, nb.build());
    }

    /**
     * Queues a Volley load for each non-empty URL not yet in mImageCache; each success adds the
     * bitmap so navigation can reach that slide. Failures are only logged, so that slide stays
     * unreachable until a later preload retries it. A URL whose earlier request is still in flight
     * is not yet cached and is requested again.
     */
    private void preloadImages(List<String> imageList) {

        for (int i = 0; i < imageList.size(); i++) {
            final int index = i;
            final String url = imageList.get(index);

            if (TextUtils.isEmpty(url)) {
                continue;
            }

            // 이미 캐시에 있는 url은 건너 뜀
            if (mImageCache.containsKey(url)) {
                continue;
            }

            // 이미지 로딩 요청
            ImageLoader imageLoader = new ImageLoader(mQueue, new BitmapCache());
            imageLoader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                    // Volley's ImageLoader can answer first with an immediate call that has no
                    // bitmap while the request is pending; these returns skip that call and wait
                    // for the real one.
                    if (response == null) {
                        return;
                    }

                    if (response.getBitmap() == null) {
                        return;
                    }

                    Bitmap bitmap = response.getBitmap();

                    Logger.debug("requestImageList() image " + index + " loading is complete " + url);
                    mImageCache.put(url, bitmap);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.error("onErrorResponse:" + ApiClient.getInstance(getApplicationContext()).describeVolleyError(error));
                }
            });

        }
    }

    @Override
    public void onCreate() {
        // Runs before the first onStartCommand: creates the empty list and cache that getBitmap
        // and preloadImages rely on, sends the badge update, starts a request queue from
        // HttpQueueHolder, and registers the dark-mode listener.
        super.onCreate();
        currentIndex = 0;
        mImageList = new ArrayList<>();
        mImageCache = new HashMap<>();

        sendBadgeUpdate();

        // Instantiate the RequestQueue.
        mQueue = HttpQueueHolder.getInstance().newQueue(4);
        mQueue.start();

        registerDarkModeListener();

    }

    @Override
    public void onDestroy() {
        // Tears down in an order that matters: the badge reset goes first because it reads
        // mExtras, then the listener, list, cache and extras are released. Every pending image
        // request is cancelled through a filter that accepts all requests, and the queue is
        // stopped.
        super.onDestroy();

        Logger.debug("NotificationSlideService onDestroy()");

        sendBadgeReset();

        unregisterDarkModeListener();

        if (mImageList != null) {
            mImageList.clear();
            mImageList = null;
        }

        if (mImageCache != null) {
            mImageCache.clear();
            mImageCache = null;
        }

        if (mExtras != null) {
            mExtras.clear();
            mExtras = null;
        }

        if (mQueue != null) {
            mQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            mQueue.stop();
            mQueue = null;
        }

        started = false;

        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        hasThumbnail = intent.getBooleanExtra("EXTRA_KEY_HAS_THUMBNAIL", false);

        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // An empty action, missing extras, or an image list with no entries each stop the service
        // without showing anything.
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (intent.getExtras() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        Bundle extras = intent.getExtras();
        // Every command, including prev and next, replaces mExtras and rebuilds mImageList from
        // this intent's extras, which the button intents carry over unchanged.
        mExtras = extras;

        mImageList = parseImageList(extras);
        if (mImageList.size() == 0) {
            // No images to lodad
            stopSelf();
            return START_NOT_STICKY;
        }

        // 서비스의 중복 실행을 방지 하기 위함
        if ("NotificationSlideService.ACTION_START".equals(action)) {
            // A second ACTION_START while a slide is active stops this service and forwards the
            // message as an FCM receive broadcast.
            if (started) {
                stopSelf();

                // 중복된 메시지 이므로 fcm broadcast 만 날려줌

                sendFcmReceiveBroadcast(getApplicationContext(), extras);
                return START_NOT_STICKY;
            } else {

                // On the first start the message goes to PushReceiver.handleAlert. On Android 8
                // and later the service is put in the foreground right away through
                // startForegroundNotification, before any image has loaded.
                new PushReceiver().handleAlert(getApplicationContext(), extras);
                started = true;
                currentIndex = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundNotification(extras);
                }

                // 첫번째 이미지에 대한 bitmap을 먼저 가져옴
                final String url = mImageList.get(currentIndex);
                Bitmap bitmap = getBitmap(url);

                // On a first start the cache is normally empty, so the first URL is loaded. The
                // slide is shown and the other images preloaded only after that load succeeds; if
                // it fails, the service stops.
                if (bitmap == null) {
                    // 이미지 로딩 요청
                    ImageLoader imageLoader = new ImageLoader(mQueue, new BitmapCache());
                    imageLoader.get(url, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                            if (response == null) {
                                return;
                            }

                            if (response.getBitmap() == null) {
                                return;
                            }

                            Bitmap bitmap = response.getBitmap();
                            Logger.debug("action_start image 0 is cashed " + url);
                            mImageCache.put(url, bitmap);

                            // 첫번째 이미지 로딩 완료되면 일단 보여줌.
                            showNotification(bitmap, true, mExtras);

                            // 첫번째 이미지 로딩 완료되면 나머지 이미지들은 로딩 시작함
                            preloadImages(mImageList);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.error("onErrorResponse:" + ApiClient.getInstance(getApplicationContext()).describeVolleyError(error));
                            stopSelf();
                        }
                    });
                } else {
                    // On a cache hit the slide is shown at once, but no preload of the other
                    // images is started here.
                    showNotification(mImageCache.get(url), true, extras);
                }

            }

        } else {

            String url;
            if ("NotificationSlideService.ACTION_PREV".equals(action)) {
                // Stepping back wraps around: with 3 images, index 0 moves to 2.
                currentIndex = previousIndex();
                url = mImageList.get(currentIndex);
                Bitmap bitmap = getBitmap(url);

                // Skips back over uncached slides until a cached one is found, then retries
                // preloading. For example, with 3 images and only index 0 cached, starting from 0
                // the first step reaches 2 (miss), the loop tries 1 (miss) and then 0 (hit), and
                // slide 0 is shown again.
                if (bitmap == null) {
                    //혹시모를 오류 대비 모두 순회하며 캐시된 이미지를 찾아 본다.
                    do {
                        currentIndex = previousIndex();
                        bitmap = getBitmap(mImageList.get(currentIndex));
                    } while (bitmap == null);
                    showNotification(bitmap, false, extras);
                    preloadImages(mImageList);
                    return START_NOT_STICKY;

                }

            } else if ("NotificationSlideService.ACTION_NEXT".equals(action)) {

                // Stepping forward wraps around: with 3 images, index 2 moves to 0.
                currentIndex = nextIndex();
                url = mImageList.get(currentIndex);
                Bitmap bitmap = getBitmap(url);

                // Skips forward over uncached slides in the same way as the back button, then
                // retries preloading.
                if (bitmap == null) {
                    //혹시모를 오류 대비
                    do {
                        currentIndex = nextIndex();
                        bitmap = getBitmap(mImageList.get(currentIndex));
                    } while (bitmap == null);

                    showNotification(bitmap, false, extras);
                    preloadImages(mImageList);

                    return START_NOT_STICKY;
                }
            } else {
                // ACTION_STOP 및 그 밖의 action은 서비스를 종료함
                stopSelf();
                return START_NOT_STICKY;
            }

            // Reached only when the prev or next slide was already cached; it redraws without
            // promoting the service to the foreground again.
            showNotification(mImageCache.get(url), false, extras);

        }

        return START_NOT_STICKY;
    }

    // startForeground 때문에 만들어 줌!!
    private void startForegroundNotification(Bundle extras) {
        // Posts a builder-made placeholder as id 235, the same id that showNotification later
        // reuses, so the slideshow replaces this notification in place.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder nb = NotificationBuilderFactory.getInstance().createForegroundBuilder(getApplicationContext(), extras, true, hasThumbnail);
        nb.setOnlyAlertOnce(true);

        startForeground(235, nb.build());
        nm.notify(235, nb.build());
    }
    /**
     * Created and registered only on Android 9 (API 28), and unregistered in onDestroy on the same
     * version.
     */
    private ComponentCallbacks configureListener;

    private void registerDarkModeListener() {
        // The null check keeps the listener from being registered twice.
        if(configureListener == null && Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            configureListener = createConfigListener();
            registerComponentCallbacks(configureListener);
        }
    }

    private void unregisterDarkModeListener() {
        try {
            if(configureListener != null && Build.VERSION.SDK_INT == Build.VERSION_CODES.P)
                unregisterComponentCallbacks(configureListener);
        }catch (Exception e){}

    }

    private ComponentCallbacks createConfigListener() {
        return new ComponentCallbacks() {
            @Override
            public void onLowMemory() {
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                // Guards run in order: list released after destroy, empty URL, current image not
                // cached, no stored extras, or theme unchanged since the last draw; any of these
                // skips the redraw.
                if(mImageList == null)
                    return;

                final String url = mImageList.get(currentIndex);
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                Bitmap bitmap = getBitmap(url);
                if(bitmap == null)
                    return;

                if(mExtras == null)
                    return;

                // darkModeOn was stored by the last showNotification; a mismatch means the theme
                // flipped since that draw, and redrawing stores the new value.
                boolean darkModeOn = mExtras.getBoolean("darkModeOn");
                if (NotificationBuilderFactory.getInstance().isDarkMode(getApplicationContext()) == darkModeOn) {
                    return;
                }

                Logger.debug("refresh notification for darkMode");
                showNotification(bitmap,false,mExtras);
            }
        };
    }

    private int previousIndex() {
        currentIndex--;
        if (currentIndex < 0) {
            currentIndex = mImageList.size() - 1;
        }
        return currentIndex;
    }

    private int nextIndex() {
        currentIndex++;
        if (currentIndex >= mImageList.size()) {
            currentIndex = 0;
        }

        return currentIndex;
    }

    /**
     * Picks the layout: the base layout by default, the night layout on Android 9 in dark mode,
     * and on Android 12 and later the v31 layout when the app's target SDK is also 12 or higher,
     * which overrides the others.
     */
    private RemoteViews buildRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_slide_expanded);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && NotificationBuilderFactory.getInstance().isDarkMode(getApplicationContext()))
                remoteViews = new RemoteViews(getPackageName(), R.layout.notification_slide_expanded_night);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final int v31 = SdkSettings.getTargetSdkVersion(getApplicationContext());
            if (v31 >= Build.VERSION_CODES.S) {
                remoteViews = new RemoteViews(getPackageName(), R.layout.notification_slide_expanded_v31);
            }
        }
        return remoteViews;
    }

    /**
     * FLAG_UPDATE_CURRENT is always set, so each redraw refreshes the extras of the existing
     * button intents; FLAG_IMMUTABLE is added from API 30 up.
     */
    private int pendingIntentFlags() {
        int pendingIntentFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30+
            pendingIntentFlags =
                    PendingIntent.FLAG_IMMUTABLE |
                            PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingIntentFlags =
                    PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return pendingIntentFlags;
    }
}
