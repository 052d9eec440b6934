package cloud.ixmerio.sdk;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cloud.ixmerio.sdk.common.IxmeRioCommonError;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * What the player page asks of the native side through {@link IxmeRioAppInterface}; implemented
 * by the full-screen player's view model and by the preview web view.
 */
public interface IxmeRioAppInterfaceListener {
    void customAction(JSONObject obj);
    void downloadCoupon(String couponKey);
    void error(IxmeRioCommonError error);
    void navigation(String url);
    void openDeeplink(Uri uri);
    void playSound(String alias, String src);
    void reloadVideo();
    void posterImageDownload(String imageUrl);
    void setConfiguration(String config);
    void setReplayVideoSize(int width, int height);
    void setSwipeDown(boolean value);
    void setScreenOrientation(String orientation);
    void setVideoMute(boolean value);
    void setVideoPosition(int x, int y, int width, int height, boolean isSquareCorner);
    void setPlaybackSpeed(float rate);
    void playVideoByWeb();
    void close();
    void pause();
    void play();
    void seekTo(float sec);
    void vibrate(String type);
    void stopSound(String alias);
    void videoInitialized();
    void written(int written);
    void setUserName(String userName);
    boolean isPlaying();
    boolean isMuted();
    void setIsPlayingVideo(boolean isPlaying);
    String getLibraryVersionName();
    void setLiveStreamUrl(String liveStreamUrl);
    Function1<String, Unit> getWebLogCallback();
    void setSounds(Context context, JSONArray array) throws JSONException;
    void onChangedActivityType(String type);
    void onCampaignStatusChanged(String status);
    void onChangedVideoExpanded(boolean isVideoExpanded);
    void onChatClicked();
    void onConfigReceived(String videoAspectRatio);
    void onPIPClicked();
    void willRedirectCampaign(String ck);
    void onReceivedCommand(Context context, String command, JSONObject data);
    void onSuccessCampaignJoin();
    void onClickShareButton(IxmeRioPlayerShareData data);
}
