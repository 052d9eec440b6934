/*
 * Hosts a WebView inside this layout and connects the page's script to a host-supplied Listener.
 * The constructor first creates lazy holders for the fling detector, the inflated layout and the
 * WebView, and only then calls setupWebView, which installs the chrome and page clients and the
 * script interface. Calls arriving from the page are relayed to the single listener field, and any
 * call that arrives while it is null is dropped, so setListener belongs before setLandingUrl.
 * setConfiguration turns one JSON string into a fixed sequence of callbacks, and the page's
 * setSwipeDown switches the downward-fling gesture on or off.
 */
package cloud.ixmerio.sdk;

import sk.com.talsavia.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GestureDetectorCompat;

import cloud.ixmerio.sdk.common.IxmeRioCommonError;
import cloud.ixmerio.sdk.common.extension.LogExtensionKt;
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class IxmeRioPlayerPreviewWebView extends ConstraintLayout {

    /**
     * Package-private and null until setListener runs. Every relay checks it, and isPlaying and
     * isMuted answer false while it is unset.
     */
    Listener listener;
    /**
     * Assigned in the constructor rather than here because the detector needs the constructor's
     * context; it is built on the first touch event.
     */
    private final Lazy gestureDetectorLazy;

    /**
     * Inflates the layout into this view on first access; webViewLazy resolves through it, so the
     * inflation happens when setupWebView first asks for the WebView.
     */
    private final Lazy viewLazy;

    /**
     * This initializer runs before the constructor body, but the lambda is only evaluated later
     * through getWebView, by which point viewLazy has been assigned.
     */
    private final Lazy webViewLazy = LazyKt.lazy(new Function0<WebView>() {
        @Override
        public WebView invoke() {
            return getView().findViewById(R.id.webView);
        }
    });
    /**
     * Gate for the fling-to-PIP gesture; it starts enabled and only the page's setSwipeDown call
     * changes it.
     */
    boolean isSwipeDown = true;
    /**
     * Together with videoDenominator this holds the ratio reported by getVideoAspectRatio; both
     * start at 9 and 16 and change only when setVideoAspectRatio parses two integers.
     */
    private int videoNumerator;
    private int videoDenominator;

    public IxmeRioPlayerPreviewWebView(Context context) {
        this(context, null, 0);
    }

    public IxmeRioPlayerPreviewWebView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    /**
     * Both shorter constructors delegate here with defStyle 0.
     */
    public IxmeRioPlayerPreviewWebView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Intrinsics.checkNotNullParameter(context, "context");
        gestureDetectorLazy = LazyKt.lazy(() -> new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Taking the down event keeps the rest of the gesture coming to this view.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Intrinsics.checkNotNullParameter(e2, "e2");
                // Without the starting event no distance can be measured, so the fling is ignored.
                if (e1 == null) return false;

                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();

                // A fast, mostly vertical downward swipe switches to PIP
                if (Math.abs(distanceY) > Math.abs(distanceX)) {
                    // Y grows downward, so a positive distanceY is a downward swipe. Example: down
                    // at (200, 100), up at (250, 500) gives distanceX 50 and distanceY 400; the
                    // vertical test passes and 400 exceeds 300, so the listener fires if the
                    // vertical speed is above 40 and isSwipeDown is set.
                    if (distanceY > 300 && Math.abs(velocityY) > 40 && isSwipeDown) {
                        if (listener != null) listener.onPIPClicked();
                    }
                }

                // Returning false even after firing lets onTouchEvent pass the final event on to
                // super.onTouchEvent.
                return false;
            }
        }));
        // This must come before setupWebView, because getWebView reads viewLazy and would fail on
        // a null field.
        viewLazy = LazyKt.lazy(new ViewInflater(context, this));

        setupWebView();
        // Starting ratio 9:16, kept until a configuration supplies one that parses.
        videoNumerator = 9;
        videoDenominator = 16;
    }

    private final GestureDetectorCompat getGestureDetector() {
        return (GestureDetectorCompat)gestureDetectorLazy.getValue();
    }

    private final View getView() {
        return (View)viewLazy.getValue();
    }

    /**
     * If the inflated layout has no R.id.webView, findViewById yields null and the not-null check
     * throws here.
     */
    private final WebView getWebView() {
        Object object = webViewLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(object, "<get-webView>(...)");
        return (WebView)object;
    }
    /**
     * Accepts only the form "n:d" with two integer parts. "4:3" stores 4 and 3, while "16:9:1",
     * "a:3" and null leave the fields as they were. The parts are not trimmed, so "4 : 3" is
     * rejected, and zero or negative numbers are stored unchanged.
     */
    private final void setVideoAspectRatio(final String videoAspectRatio) {
        List aspectRatios;
        if (videoAspectRatio == null) {
            return;
        }
        // A limit of 0 means no limit on the number of parts, so any extra colon produces more
        // than two parts and fails the size check.
        aspectRatios = StringsKt.split(videoAspectRatio, new String[]{":"}, false, 0);
        if (aspectRatios.size() == 2) {
            Integer n = StringsKt.toIntOrNull((String)aspectRatios.get(0)) ;
            if (n == null) {
                return;
            }
            Integer d = StringsKt.toIntOrNull((String)aspectRatios.get(1));
            if (d == null) {
                return;
            }
            this.videoNumerator = n.intValue();
            this.videoDenominator = d.intValue();
            LogExtensionKt.debugIxmeRioLog("videoNumerator=" + this.videoNumerator + ", videoDenominator=" + this.videoDenominator);
        }
    }

    private void setupWebView(){


        // Script alerts and confirms are answered at once without showing a dialog; returning true
        // marks them handled, and confirm() makes the page's confirm call return true.
        getWebView().setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if(result != null){
                    result.confirm();
                }
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if(result != null){
                    result.confirm();
                }
                return true;
            }

            // Progress values (0 to 100) are passed straight to the listener.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if(listener != null) {
                    listener.onWebViewLoadingProgressChanged(newProgress);
                }
            }
        });

        getWebView().setWebViewClient(new IxmeRioWebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The base class behaviour runs before the listener hears that the page finished.
                super.onPageFinished(view, url);
                if(listener != null){
                    listener.onWebViewPageFinished();
                }
            }
        });

        // Registered under the name "IxmeRioAppInterface". The page's script calls these methods
        // through that object, and most of them only relay to the listener.
        getWebView().addJavascriptInterface(new IxmeRioAppInterface(getWebView() , new IxmeRioAppInterfaceListener(){

            @Override
            public void customAction(JSONObject obj) {
                // A null argument from the page throws here, before the listener is consulted.
                Intrinsics.checkNotNullParameter(obj, "obj");
                if (listener != null) {
                    listener.customAction(obj);
                }
            }

            @Override
            public void downloadCoupon(String str) {
                if (listener != null) {
                    listener.downloadCoupon(str);
                }
            }


            @Override
            public void error(IxmeRioCommonError error) {
                Intrinsics.checkNotNullParameter(error, "error");
                if (listener != null) {
                    listener.error(error);
                }
            }

            @Override
            public void navigation(String origin) {
                if(listener != null){
                    listener.navigation(origin);
                }
            }

            @Override
            public void openDeeplink(Uri uri) {
                Intrinsics.checkNotNullParameter(uri, "uri");
                if (listener != null) {
                    // The Uri is handed on as its string form, not as a Uri.
                    String scheme = uri.toString();
                    Intrinsics.checkNotNullExpressionValue(scheme, "uri.toString()");
                    listener.openDeeplink(scheme);
                }
            }

            @Override
            public void playSound(String alias, String src) {
                Intrinsics.checkNotNullParameter(alias, "alias");
                Intrinsics.checkNotNullParameter(src, "src");
                if (listener != null) {
                    listener.playSound(alias, src);
                }
            }

            @Override
            public void reloadVideo() {
                if(listener != null){
                    listener.reloadVideo();
                }
            }

            @Override
            public void posterImageDownload(String imageUrl) {
                if(listener != null){
                    // The page's poster-image call is surfaced under the listener's onPosterImage
                    // name.
                    listener.onPosterImage(imageUrl);
                }
            }

            @Override
            public void setConfiguration(final String config) {
                Intrinsics.checkNotNullParameter(config, "config");
                WebView webview = getWebView();
                // Script interface calls arrive on a background thread, so the work is posted to
                // the WebView's thread, and every callback below runs there.
                webview.post(() -> {
                    try {
                        // The config must be a JSON object; anything else, for example "[1]",
                        // throws JSONException, skips every callback below and ends in
                        // completeConfiguration(false).
                        JSONObject configJsonObj = new JSONObject(config);
                        // Objects that fail to parse are passed on as null
                        IxmeRioPlayerCampaignInternal campaignInternal = null;
                        try {
                            // Gson errors are swallowed, so malformed fields leave
                            // campaignInternal null instead of failing the configuration.
                            campaignInternal = (IxmeRioPlayerCampaignInternal) new GsonBuilder().serializeNulls().create().fromJson(configJsonObj.toString(), new TypeToken<IxmeRioPlayerCampaignInternal>() {}.getType());
                        } catch (Exception ignored) {
                        }
                        // The nested config map is rebuilt as JSON and parsed three times, into
                        // campaign, brand and metadata objects from the same data.
                        Map<String, Object> configJson = campaignInternal != null ? campaignInternal.getConfigJson() : null;
                        if(configJson != null) {
                            JSONObject saveJsonObj = new JSONObject(configJson);

                            IxmeRioPlayerCampaign receivedCampaignObject = null;
                            try {
                                receivedCampaignObject = (IxmeRioPlayerCampaign) new GsonBuilder().serializeNulls().create().fromJson(saveJsonObj.toString(), new TypeToken<IxmeRioPlayerCampaign>() {}.getType());
                            } catch (Exception ignored) {
                            }
                            // onCampaign and onBrand are called even with null, while
                            // onCampaignMetaData below is skipped when its parse gives null.
                            if (listener != null) {
                                listener.onCampaign(receivedCampaignObject);
                            }
                            IxmeRioPlayerBrand brand = null;
                            try {
                                brand = (IxmeRioPlayerBrand) new GsonBuilder().serializeNulls().create().fromJson(saveJsonObj.toString(), new TypeToken<IxmeRioPlayerBrand>() {}.getType());
                            } catch (Exception ignored) {
                            }
                            if (listener != null) {
                                listener.onBrand(brand);
                            }
                            IxmeRioPlayerCampaignConfig savedConfig = null;
                            try {
                                savedConfig = (IxmeRioPlayerCampaignConfig) new GsonBuilder().serializeNulls().create().fromJson(saveJsonObj.toString(), new TypeToken<IxmeRioPlayerCampaignConfig>() {}.getType());
                            } catch (Exception ignored) {
                            }
                            if (savedConfig != null) {
                                if (listener != null) {
                                    listener.onCampaignMetaData(savedConfig);
                                }
                            }
                        }

                        String videoAspectRatio = campaignInternal != null ? campaignInternal.getVideoAspectRatio() : null;
                        if (videoAspectRatio != null) {
                            // The listener gets the stored ratio, not the raw string: "4:3" is
                            // reported as "4:3", but "wide" reports the previous value, which is
                            // "9:16" at first.
                            setVideoAspectRatio(campaignInternal.getVideoAspectRatio());
                            if (listener != null) {
                                listener.onAspectRatio(getVideoAspectRatio());
                            }
                        } else {
                            if (listener != null) {
                                // With no ratio in the config the literal "9:16" is sent, but the
                                // stored fields are left as they were.
                                listener.onAspectRatio("9:16");
                            }
                        }

                        if (listener != null) {
                                // With no parsed campaign, replay mode is reported as false.
                                listener.setMode(campaignInternal != null ? campaignInternal.isReplay() : false);
                        }

                        if (listener != null) {
                                Map campaignInfo = campaignInternal != null ? campaignInternal.getCampaignInfo() : null;
                                // A missing info map becomes an empty JSONObject, so the listener
                                // never receives null.
                                JSONObject configurationCampaignInfo = new JSONObject(campaignInfo == null ? MapsKt.emptyMap() : campaignInfo);
                                listener.onCampaignInfo(configurationCampaignInfo);
                        }

                        if (listener != null) {
                            // Success only means the outer JSON parsed; it is reported even when
                            // every Gson conversion above failed.
                            listener.completeConfiguration(true);
                        }

                        // Returning here keeps the success path from reaching the failure
                        // callback.
                        return;
                    } catch (JSONException e) {
                        // Only JSONException is caught, so an exception thrown inside a listener
                        // callback is not handled here.
                        LogExtensionKt.errorIxmeRioLog(e);
                        if (listener != null) {
                            listener.completeConfiguration(false);
                        }
                    }
                });
            }


            @Override
            public void setReplayVideoSize(int width, int height) {
                if (listener != null) {
                    listener.setReplayVideoSize(width, height);
                }
            }

            @Override
            public void setSwipeDown(boolean value) {
                // The gate is updated before the listener hears of it, so the next fling already
                // uses the new value.
                isSwipeDown = value;
                if (listener != null) {
                    listener.setSwipeDown(value);
                }
            }

            @Override
            public void setScreenOrientation(String str) {
                Intrinsics.checkNotNullParameter(str, "str");
            }

            @Override
            public void setVideoMute(boolean value) {
                if (listener != null) {
                    listener.setVideoMute(value);
                }
            }

            @Override
            public void setVideoPosition(int x, int y, int width, int height, boolean isSquareCorner) {
            }

            @Override
            public void setPlaybackSpeed(float rate) {
            }

            @Override
            public void playVideoByWeb() {
                if (listener != null) {
                    listener.playVideoByWeb();
                }
            }

            @Override
            public void close() {
                if (listener != null) {
                    listener.close();
                }
            }

            @Override
            public void pause() {
                if (listener != null) {
                    listener.pause();
                }
            }

            @Override
            public void play() {
                if (listener != null) {
                    listener.play();
                }
            }

            @Override
            public void seekTo(float secondTenths) {
                if (listener != null) {
                    listener.seekTo(secondTenths);
                }
            }

            @Override
            public void vibrate(String id) {
                Intrinsics.checkNotNullParameter(id, "id");
                if (listener != null) {
                    listener.onVibrate(id);
                }
            }

            @Override
            public void stopSound(String alias) {
                Intrinsics.checkNotNullParameter(alias, "alias");
            }

            @Override
            public void videoInitialized() {
                if (listener != null) {
                    listener.videoInitialized();
                }
            }

            @Override
            public void written(int written) {
                if (listener != null) {
                    listener.written(written);
                }
            }

            @Override
            public void setUserName(String userName) {
                Intrinsics.checkNotNullParameter(userName, "userName");
                if (listener != null) {
                    listener.setUserName(userName);
                }
            }

            @Override
            public boolean isPlaying() {
                // The page can query playback state; with no listener it is told false.
                return listener != null ? listener.isPlaying() : false;
            }

            @Override
            public boolean isMuted() {
                return listener != null ? listener.isMuted() : false;
            }

            @Override
            public void setIsPlayingVideo(boolean isPlaying) {
            }

            @Override
            public String getLibraryVersionName() {
                return "1.5.9";
            }

            @Override
            public void setLiveStreamUrl(String liveStreamUrl) {
                if(listener != null){
                    listener.setLiveStreamUrl(liveStreamUrl);
                }
            }

            @Override
            public Function1<String, Unit> getWebLogCallback() {
                // The page's log lines go to a shared callback that discards them.
                return WebLogCallbackStub.INSTANCE;
            }

            @Override
            public void setSounds(Context context, JSONArray array) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(array, "array");
                if (listener != null) {
                    // Only the array reaches the listener; the context is checked for null and not
                    // passed on.
                    listener.setSounds(array);
                }
            }

            @Override
            public void onChangedActivityType(String type) {
                Intrinsics.checkNotNullParameter(type, "type");
                if (listener != null) {
                    listener.onChangedActivityType(type);
                }
            }

            @Override
            public void onCampaignStatusChanged(String status) {
                Intrinsics.checkNotNullParameter(status, "status");
                if (listener != null) {
                    listener.onCampaignStatusChanged(status);
                }
            }

            @Override
            public void onChangedVideoExpanded(boolean isVideoExpanded) {
            }

            @Override
            public void onChatClicked() {
                if (listener != null) {
                    listener.onChatClicked();
                }
            }

            @Override
            public void onConfigReceived(String videoAspectRatio) {
                Intrinsics.checkNotNullParameter(videoAspectRatio, "videoAspectRatio");
                if (listener != null) {
                    // Unlike setConfiguration, the raw string is forwarded without parsing and the
                    // stored fields stay as they were, so getVideoAspectRatio can differ from what
                    // was sent.
                    listener.onAspectRatio(videoAspectRatio);
                }
            }

            @Override
            public void onPIPClicked() {
                if (listener != null) {
                    listener.onPIPClicked();
                }
            }


            @Override
            public void willRedirectCampaign(String ck) {
                Intrinsics.checkNotNullParameter(ck, "ck");
                // An empty key is ignored; otherwise the global campaign key is set before the
                // listener is told.
                if (ck.length() > 0) {
                    IxmeRio.INSTANCE.setCampaignKey(ck);
                    if (listener != null) {
                        listener.willRedirectCampaign(ck);
                    }
                }
            }

            @Override
            public void onReceivedCommand(Context context, String command, JSONObject data) {

                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(command, "command");
                Intrinsics.checkNotNullParameter(data, "data");

                // An EVENT_LOG command is first parsed into a log record for the handler, and then
                // falls through to the general relay below, so the handler receives it twice in
                // different forms.
                if(Intrinsics.areEqual(command, "EVENT_LOG")) {
                    IxmeRioLog.Data log = IxmeRioLog.Data.Companion.fromJSONObject(data);
                    if(log != null) {
                        IxmeRioHandler handler = IxmeRio.INSTANCE.getHandler$talsavia();
                        if (handler != null) handler.log(log);
                    }
                }

                IxmeRioHandler handler = IxmeRio.INSTANCE.getHandler$talsavia();
                if (handler != null) handler.onReceivedCommand(context, command, data);
            }

            @Override
            public void onSuccessCampaignJoin() {
                // Only a global flag is set; the listener is not told.
                IxmeRio.INSTANCE.setSuccessCampaignJoin$talsavia(true);
            }

            @Override
            public void onClickShareButton(IxmeRioPlayerShareData temp) {
                Intrinsics.checkNotNullParameter(temp, "temp");
                if (listener != null) {
                    listener.onClickShareButton(temp);
                }
            }
        }), "IxmeRioAppInterface");



    }

    /**
     * Destroys only the WebView; the listener reference stays set, and the WebView should not be
     * loaded again afterwards.
     */
    public final void destroy() {
        getWebView().destroy();
    }

    /**
     * Joins the stored fields, e.g. 9 and 16 give "9:16".
     */
    public final String getVideoAspectRatio() {
        return String.valueOf(videoNumerator) + ":" + String.valueOf(videoDenominator);
    }

    @Override
    @SuppressLint(value = {"ClickableViewAccessibility"})
    public boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // The detector sees every event first; because its onDown returns true, a down event is
        // consumed there and the rest of the gesture keeps arriving, and super runs only when the
        // detector returns false.
        return getGestureDetector().onTouchEvent(event) || super.onTouchEvent(event);
    }

    public final void setLandingUrl(String url) {
        WebView webView = getWebView();
        // A null URL is ignored; any other string is loaded as is.
        if (url == null) {
            return;
        }
        webView.loadUrl(url);
    }

    public final void setListener(Listener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        // A null listener is rejected, and each call replaces the previous listener.
        this.listener = listener;
    }

    /**
     * Callbacks from the page; the abstract ones must be implemented, and the rest default to
     * doing nothing beyond null checks on their arguments.
     */
    public static abstract class Listener {
        public void onCampaignStatusChanged(String status) {
        }
        public void customAction(JSONObject obj) {
            Intrinsics.checkNotNullParameter(obj, "obj");
        }
        public void downloadCoupon(String str) {
        }

        public abstract void close();

        /**
         * Always the last callback of a setConfiguration call: true when the config parsed as a
         * JSON object, false otherwise.
         */
        public abstract void completeConfiguration(boolean isSuccess);

        public abstract void error(IxmeRioCommonError error);

        public void navigation(String origin) {
        }

        public void openDeeplink(String str) {
            Intrinsics.checkNotNullParameter(str, "str");
        }

        public void playSound(String alias, String src) {
            Intrinsics.checkNotNullParameter(alias, "alias");
            Intrinsics.checkNotNullParameter(src, "src");
        }

        public void reloadVideo() {
        }

        public abstract void onPosterImage(String str);

        /**
         * Receives "n:d" strings, either the stored ratio from setConfiguration or the raw page
         * value from onConfigReceived.
         */
        public abstract void onAspectRatio(String str);

        public void setMode(boolean isReplay) {
        }

        public void onCampaignInfo(JSONObject campaignInfo) {}

        public void setReplayVideoSize(int width, int height) {
        }

        public void setSwipeDown(boolean isEnabled) {
        }

        public void setVideoMute(boolean isMute) {
        }

        public abstract void pause();

        public abstract void play();

        public abstract void playVideoByWeb();

        public void seekTo(float second) {
        }

        public void setIsPlayingVideo(boolean isPlaying) {
        }

        public abstract boolean isPlaying();

        public abstract boolean isMuted();

        public abstract void setLiveStreamUrl(String str);

        public void setSounds(JSONArray array) {
            Intrinsics.checkNotNullParameter(array, "array");
        }

        public void onChangedActivityType(String activityType) {
            Intrinsics.checkNotNullParameter(activityType, "activityType");
        }

        public void onChatClicked() {
        }

        public void onPIPClicked() {
        }

        /**
         * May receive null when the config could not be converted.
         */
        public abstract void onCampaign(IxmeRioPlayerCampaign campaign);

        public abstract void onCampaignMetaData(IxmeRioPlayerCampaignConfig config);

        /**
         * May receive null, like onCampaign.
         */
        public abstract void onBrand(IxmeRioPlayerBrand brand);

        public void onVibrate(String id) {
            Intrinsics.checkNotNullParameter(id, "id");
        }

        public abstract void videoInitialized();

        public void written(int written) {
        }

        public void setUserName(String userName) {
        }

        public void willRedirectCampaign(String campaignKey) {
            Intrinsics.checkNotNullParameter(campaignKey, "campaignKey");
        }

        public void onClickShareButton(IxmeRioPlayerShareData data) {
            Intrinsics.checkNotNullParameter(data, "data");
        }

        public abstract void onWebViewLoadingProgressChanged(int progress);

        public abstract void onWebViewPageFinished();
    }



}
