/*
 * Plays short sounds by alias through a single SoundPool with up to ten streams, once each sound's
 * file has been downloaded. The constructor reads alias/url pairs from a JSON array and starts a
 * SoundDownloader with them and a completion callback. Each finished download is loaded into the
 * pool, and its sound id is stored under its alias. play looks up the alias: a known id is played
 * and its stream id kept for stop, while an unknown alias is sent to the downloader instead of
 * playing. release frees the pool.
 */
package cloud.ixmerio.sdk.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import cloud.ixmerio.sdk.common.extension.LogExtensionKt;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.Unit;

public final class IxmeRioSoundManager {
  public static final String TAG = "IxmeRioSoundManager";
  public static final Companion Companion = new Companion(null);

  private final Context context;
  private SoundPool soundPool;
  /**
   * Alias to SoundPool sound id, written by the download callback and read by play; both lock on
   * this map while touching it.
   */
  private final HashMap<String,Integer> soundMap = new HashMap<String,Integer>();
  /**
   * Alias to the stream id of that alias's latest play; a repeat play replaces the entry, so stop
   * reaches only the newest stream.
   */
  private final HashMap<String,Integer> streamIdMap = new HashMap<String,Integer>();
  private final ArrayList<IxmeRioSound> ixmeRioSoundList = new ArrayList<IxmeRioSound>();
  private SoundDownloader downloader;


  public IxmeRioSoundManager(Context context, JSONArray sounds) throws JSONException {
    this.context = context;

    // SoundPool.Builder exists from Lollipop on; older devices get the constructor with the same
    // ten-stream limit on the music stream.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      soundPool = new SoundPool.Builder()
              .setAudioAttributes(new AudioAttributes.Builder()
                      .setUsage(AudioAttributes.USAGE_MEDIA)
                      .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                      .build())
              .setMaxStreams(10)
              .build();
    } else {
      soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    int total = sounds.length();
    // getJSONObject and getString throw JSONException when an entry or its alias or url key is
    // missing, which ends construction before the downloader starts.
    for(int i = 0; i < total; i++){
      JSONObject jsonSound = sounds.getJSONObject(i);
      String alias = jsonSound.getString("alias");
      String url = jsonSound.getString("url");
      ixmeRioSoundList.add(new IxmeRioSound(alias, url));
    }

    // Kotlin function through which the downloader reports each finished file's alias and local
    // path; the returned Unit carries no value.
    final Function2<String, String, Unit> callback = new Function2<String, String, Unit>(){
      @Override
      public Unit invoke(String alias, String filePath) {
        onDownloadComplete(alias, filePath);
        return Unit.INSTANCE;
      }
    };
    downloader = new SoundDownloader(context, ixmeRioSoundList, callback);
    downloader.start();
  }

  private void onDownloadComplete(String alias, String filePath){
    // The file is loaded with priority 1; the returned id is what play later passes back to the
    // pool.
    int soundId = soundPool.load(filePath, 1);
    synchronized (soundMap) {
      soundMap.put(alias, soundId);
    }
  }

  public Context getContext() { return context; }

  public void play(String alias, String url){

    LogExtensionKt.debugIxmeRioLog("playSound >> alias="+alias+", url="+url);
    Unit state = null;
    Integer soundId;
    synchronized (soundMap) {
      soundId = soundMap.get(alias);
    }
    state = (soundId == null) ? null : Unit.INSTANCE;

    // No stored id means no download has completed for this alias, so this call plays nothing and
    // only asks the downloader for the given url; a later play of the same alias plays once the
    // callback has stored the id.
    if(state == null){
      if(downloader != null){
        downloader.download(new IxmeRioSound(alias, url));
      }
    }else {
      // Volume 0.5 on both channels, priority 1, loop 0 so it plays once, rate 1.0 for normal
      // speed.
      int streamId = soundPool.play(soundId, 0.5f, 0.5f, 1, 0, 1.0f);
      streamIdMap.put(alias, streamId);
    }

  }
  public void release(){
    soundPool.release();
  }

  public void stop(String alias){
    // Only aliases started through play have an entry; any other alias does nothing.
    Integer streamId =  streamIdMap.get(alias);
    if(streamId != null){
      soundPool.stop(streamId);
      streamIdMap.remove(alias);
    }
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
