/*
 * Hosts an ExoPlayer inside a FrameLayout. initializePlayer builds the player around a TextureView
 * wrapped in an AspectRatioFrameLayout, prepareVideos loads a playlist, and the playback, seek and
 * volume calls forward to it. Player callbacks are turned into the SDK's own enums and JSON and
 * passed to every registered Listener, and HTTP error codes from stream loads go to one
 * response-code callback. Calls that forward to the player do nothing while player is null, that
 * is before initializePlayer and after releasePlayer. Audio focus is held apart in
 * audioFocusRequest: gainAudio takes it, and releaseAudio, releasePlayer or a permanent focus loss
 * drop it.
 */
package cloud.ixmerio.sdk.exoplayer

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.exoplayer2.analytics.AnalyticsListener
import org.json.JSONObject
import java.io.IOException

/**
 * The SDK's video view: an ExoPlayer drawing into a TextureView (so frames can be grabbed), kept
 * at the video's aspect ratio by the chosen [ResizeMode]. Player events reach [Listener]s;
 * audio focus is asked for by [gainAudio] and reported through [OnAudioFocusChangeListener].
 */
class IxmeRioExoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Each constant carries the matching AspectRatioFrameLayout mode, which setResizeMode copies
     * onto contentFrame.
     */
    enum class ResizeMode(val value: Int) {
        RESIZE_MODE_FIT(AspectRatioFrameLayout.RESIZE_MODE_FIT),
        RESIZE_MODE_FIXED_WIDTH(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH),
        RESIZE_MODE_FIXED_HEIGHT(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT),
        RESIZE_MODE_FILL(AspectRatioFrameLayout.RESIZE_MODE_FILL),
        RESIZE_MODE_ZOOM(AspectRatioFrameLayout.RESIZE_MODE_ZOOM),
    }

    /**
     * Player.STATE_IDLE and any state code not listed in playerListener both map to STATE_IDLE.
     */
    enum class State { STATE_IDLE, STATE_BUFFERING, STATE_READY, STATE_ENDED }

    /**
     * Any reason code not matched in playerListener.onPlayWhenReadyChanged, including ExoPlayer's
     * own user request, arrives as PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST.
     */
    enum class PlayWhenReadyChangeReason {
        PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST,
        PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS,
        PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY,
        PLAY_WHEN_READY_CHANGE_REASON_REMOTE,
        PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM,
        PLAY_WHEN_READY_CHANGE_REASON_SUPPRESSED_TOO_LONG,
    }

    /** A playback failure: ExoPlayer's error code and message. */
    class PlayerException(val errorCode: Int, message: String?, cause: Throwable?) : Exception(message, cause)

    /**
     * onGain fires once when gainAudio is granted and again on each later focus gain. onLoss fires
     * for both permanent and transient losses.
     */
    interface OnAudioFocusChangeListener {
        fun onGain()
        fun onLoss()
    }

    /**
     * Every method has an empty default body, so an implementer overrides only the events it
     * needs.
     */
    interface Listener {
        fun onPlaybackStateChanged(state: State) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlayerException) {}
        fun onMetadata(jsonObject: JSONObject?) {}
        fun onRenderedFirstFrame() {}
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: PlayWhenReadyChangeReason) {}
        fun onMediaItemTransition(mediaItem: Uri?) {}
    }

    /**
     * Sized to the video's aspect ratio by onVideoSizeChanged and to the chosen ResizeMode by
     * setResizeMode.
     */
    private val contentFrame = AspectRatioFrameLayout(context)
    private val textureView = TextureView(context)
    /**
     * Null until a build and again after releasePlayer.
     */
    private var player: ExoPlayer? = null
    private var replayMode = false
    /**
     * Dispatch iterates over a copy, so a listener may add listeners or clear the list from inside
     * a callback.
     */
    private val listeners = mutableListOf<Listener>()
    private var onAudioFocusChangeListener: OnAudioFocusChangeListener? = null
    private var onResponseCode: ((Int) -> Unit)? = null
    /**
     * Non-null only while a granted focus request is held, which lets gainAudio skip repeat
     * requests and releaseAudio skip when nothing is held.
     */
    private var audioFocusRequest: AudioFocusRequestCompat? = null

    /** The surface the video is drawn on. */
    val videoSurfaceView: View? get() = textureView

    /**
     * With no player this is C.TIME_UNSET, the same value ExoPlayer reports while the duration is
     * unknown.
     */
    val duration: Long get() = player?.duration ?: C.TIME_UNSET
    val currentPosition: Long get() = player?.currentPosition ?: 0L
    val currentMediaItemIndex: Int get() = player?.currentMediaItemIndex ?: 0

    /**
     * The texture view fills the frame, and the frame is centred here, so it stays centred as the
     * aspect ratio changes its size.
     */
    init {
        contentFrame.addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(contentFrame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val state = when (playbackState) {
                Player.STATE_BUFFERING -> State.STATE_BUFFERING
                Player.STATE_READY -> State.STATE_READY
                Player.STATE_ENDED -> State.STATE_ENDED
                else -> State.STATE_IDLE
            }
            // Example: Player.STATE_READY becomes State.STATE_READY and reaches each listener.
            listeners.toList().forEach { it.onPlaybackStateChanged(state) }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            listeners.toList().forEach { it.onIsPlayingChanged(isPlaying) }
        }

        override fun onPlayerError(error: PlaybackException) {
            // ExoPlayer's error code and message are kept, and the original PlaybackException
            // becomes the cause.
            val exception = PlayerException(error.errorCode, error.message, error)
            listeners.toList().forEach { it.onPlayerError(exception) }
        }

        override fun onMetadata(metadata: Metadata) {
            val json = JSONObject()
            // Text frames become their frame id mapped to their values joined by commas, so values
            // "a" and "b" give "a,b". Other entries are keyed by their class name. A repeated key
            // keeps only the last entry, and empty metadata sends "{}".
            for (i in 0 until metadata.length()) {
                val entry = metadata.get(i)
                if (entry is TextInformationFrame) json.put(entry.id, entry.values.joinToString(","))
                else json.put(entry.javaClass.simpleName, entry.toString())
            }
            listeners.toList().forEach { it.onMetadata(json) }
        }

        override fun onRenderedFirstFrame() {
            listeners.toList().forEach { it.onRenderedFirstFrame() }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            val value = when (reason) {
                Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY
                Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_REMOTE
                Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM
                Player.PLAY_WHEN_READY_CHANGE_REASON_SUPPRESSED_TOO_LONG -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_SUPPRESSED_TOO_LONG
                else -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST
            }
            // Listeners get the mapped reason, never ExoPlayer's integer code.
            listeners.toList().forEach { it.onPlayWhenReadyChanged(playWhenReady, value) }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Null when the item or its local configuration is absent; listeners then receive
            // null.
            val uri = mediaItem?.localConfiguration?.uri
            listeners.toList().forEach { it.onMediaItemTransition(uri) }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // A width or height of 0 is skipped, which keeps the division below from running on an
            // unknown size.
            if (videoSize.width > 0 && videoSize.height > 0) {
                // Width times the pixel aspect ratio over height: 1920 by 1080 with square pixels
                // gives about 1.78.
                contentFrame.setAspectRatio(videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height)
            }
        }
    }

    // HTTP status of the stream requests; an error status is passed on as it came.
    private val analyticsListener = object : AnalyticsListener {
        override fun onLoadError(
            eventTime: AnalyticsListener.EventTime,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
            error: IOException,
            wasCanceled: Boolean
        ) {
            // Only bad HTTP responses carry a code, for example 404. Every other IOException, and
            // any error while no callback is set, reports nothing.
            val code = (error as? HttpDataSource.InvalidResponseCodeException)?.responseCode ?: return
            onResponseCode?.invoke(code)
        }
    }

    fun isInitPlayer(): Boolean = player != null

    fun isPlaying(): Boolean = player?.isPlaying == true

    /**
     * True when the player volume is 0 or the device is muted; false when there is no player.
     */
    fun isMuted(): Boolean = player?.let { it.volume == 0f || it.isDeviceMuted } ?: false

    /** Creates the player with ExoPlayer's own track-selection and buffer settings. */
    fun initializePlayer() {
        // No disk cache, and the player does not handle audio focus itself.
        build(false, false, AdaptiveTrackSelection.Factory(), DefaultLoadControl())
    }

    /**
     * Creates the player with the given adaptive-bitrate and buffer settings. [replayMode] plays
     * through the SDK's disk cache.
     */
    fun initializePlayer(
        replayMode: Boolean,
        handleAudioFocus: Boolean,
        minDurationForQualityIncreaseMs: Int,
        maxDurationForQualityDecreaseMs: Int,
        minDurationToRetainAfterDiscardMs: Int,
        bandwidthFraction: Float,
        bufferedFractionToLiveEdgeForQualityIncrease: Float,
        minBufferMs: Int,
        maxBufferMs: Int,
        bufferForPlaybackMs: Int,
        bufferForPlaybackAfterRebufferMs: Int
    ) {
        // Clock.DEFAULT is the system clock, which the track selection uses to time its quality
        // switches.
        val trackSelection = AdaptiveTrackSelection.Factory(
            minDurationForQualityIncreaseMs,
            maxDurationForQualityDecreaseMs,
            minDurationToRetainAfterDiscardMs,
            bandwidthFraction,
            bufferedFractionToLiveEdgeForQualityIncrease,
            Clock.DEFAULT
        )
        // ExoPlayer's DefaultLoadControl builder rejects inconsistent durations when build is
        // called, for example a maximum buffer below the minimum.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
            .build()
        // Takes the same path as the no-argument overload, only with these tuned settings.
        build(replayMode, handleAudioFocus, trackSelection, loadControl)
    }

    private fun build(
        replayMode: Boolean,
        handleAudioFocus: Boolean,
        trackSelection: AdaptiveTrackSelection.Factory,
        loadControl: DefaultLoadControl
    ) {
        // Recorded before the player is built, so it matches the cache choice of this build.
        this.replayMode = replayMode
        val upstream = DefaultDataSource.Factory(context)
        val dataSourceFactory: DataSource.Factory =
            if (replayMode) CacheDataSourceFactory(context, upstream, MAX_CACHE_SIZE, MAX_FILE_SIZE) else upstream
        val audioAttributes = com.google.android.exoplayer2.audio.AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        // When handleAudioFocus is true, ExoPlayer requests and responds to audio focus for these
        // attributes by itself, separate from gainAudio.
        player = ExoPlayer.Builder(context)
            .setTrackSelector(DefaultTrackSelector(context, trackSelection))
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setAudioAttributes(audioAttributes, handleAudioFocus)
            .build()
            .also {
                // The TextureView must be attached before frames are rendered, or video has
                // nowhere to draw.
                it.setVideoTextureView(textureView)
                // Both listeners are added here and removed in releasePlayer before release, so no
                // callbacks arrive from a released player.
                it.addListener(playerListener)
                it.addAnalyticsListener(analyticsListener)
            }
    }

    fun releasePlayer() {
        releasePlayer {}
    }

    /** Releases the player and audio focus, then runs [onReleased]. */
    fun releasePlayer(onReleased: () -> Unit) {
        player?.let {
            it.removeListener(playerListener)
            it.removeAnalyticsListener(analyticsListener)
            it.release()
        }
        // Nulling the field makes every later forwarding call a no-op until the next build.
        player = null
        // Focus taken through gainAudio is dropped here as well, so a released view does not keep
        // audio focus.
        releaseAudio()
        // Runs even when there was no player to release.
        onReleased()
    }

    fun addListener(listener: Listener) {
        // No duplicate check: adding the same listener twice delivers each event to it twice.
        listeners.add(listener)
    }

    fun clearListener() {
        listeners.clear()
    }

    fun prepareVideo(url: String) {
        prepareVideos(listOf(url))
    }

    /** Queues the streams in order and prepares the first. */
    fun prepareVideos(urls: List<String>) {
        // Does nothing until initializePlayer has run.
        val player = player ?: return
        // Replaces any earlier playlist, one media item per URL in list order.
        player.setMediaItems(urls.map { MediaItem.fromUri(it) })
        player.prepare()
    }

    fun playVideo() {
        player?.play()
    }

    fun pauseVideo() {
        player?.pause()
    }

    fun stopVideo() {
        player?.stop()
    }

    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }

    fun setVolume(volume: Float) {
        // ExoPlayer expects a volume from 0 to 1, and 0 makes isMuted report true.
        player?.volume = volume
    }

    @Suppress("DEPRECATION")
    fun setDeviceMuted(muted: Boolean) {
        player?.setDeviceMuted(muted)
    }

    fun setPlaybackSpeed(speed: Float) {
        player?.setPlaybackSpeed(speed)
    }

    fun setResizeMode(mode: ResizeMode) {
        // Changing the mode relayouts contentFrame against the current aspect ratio.
        contentFrame.resizeMode = mode.value
    }

    /** Colour shown behind the video before the first frame. */
    fun setShutterBackgroundColor(color: Int) {
        contentFrame.setBackgroundColor(color)
    }

    fun setOnAudioFocusChangeListener(listener: OnAudioFocusChangeListener?) {
        onAudioFocusChangeListener = listener
    }

    fun setIxmeRioExoEventListener(listener: ((responseCode: Int) -> Unit)?) {
        onResponseCode = listener
    }

    /**
     * A new Rect on each call. The visible or hidden result of the framework call is dropped.
     */
    fun getGlobalVisibleRect(): Rect = Rect().also { getGlobalVisibleRect(it) }

    /** Asks for audio focus; gains and losses go to the [OnAudioFocusChangeListener]. */
    fun gainAudio() {
        // A held request means focus is already ours, so repeat calls do nothing.
        if (audioFocusRequest != null) return
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val request = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributesCompat.Builder()
                    .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                    .setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE)
                    .build()
            )
            .setOnAudioFocusChangeListener { change ->
                when (change) {
                    // Focus that returns after a transient loss comes back here, because the
                    // request was kept.
                    AudioManager.AUDIOFOCUS_GAIN -> onAudioFocusChangeListener?.onGain()
                    // A permanent loss abandons the request first, so a later gainAudio can ask
                    // again.
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        releaseAudio()
                        onAudioFocusChangeListener?.onLoss()
                    }
                    // The request is kept on a transient loss, so the system can hand focus back.
                    // Other changes, such as a duckable loss, are ignored.
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> onAudioFocusChangeListener?.onLoss()
                }
            }
            .build()
        // Only a granted request is stored and reported. A failed or delayed grant leaves
        // audioFocusRequest null and calls nothing.
        if (AudioManagerCompat.requestAudioFocus(audioManager, request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusRequest = request
            onAudioFocusChangeListener?.onGain()
        }
    }

    fun releaseAudio() {
        // Nothing is held, so there is nothing to abandon.
        val request = audioFocusRequest ?: return
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        AudioManagerCompat.abandonAudioFocusRequest(audioManager, request)
        audioFocusRequest = null
    }

    // Used by the short-form player (cloud.ixmerio.sdk.shorts): the list cards and the detail
    // player choose the disk cache and audio focus, the preview loops its playlist.
    fun initializePlayer(isCached: Boolean, isMixWith: Boolean, isAutoLoop: Boolean = false) {
        // isCached picks the disk cache path and isMixWith is passed where build takes
        // handleAudioFocus, with ExoPlayer's default track and buffer settings.
        build(isCached, isMixWith, AdaptiveTrackSelection.Factory(), DefaultLoadControl())
        // REPEAT_MODE_ALL wraps from the last playlist item back to the first.
        if (isAutoLoop) player?.repeatMode = Player.REPEAT_MODE_ALL
    }

    fun initializePlayer(isAutoLoop: Boolean) {
        // No cache and no audio focus handling by the player.
        initializePlayer(false, false, isAutoLoop)
    }

    /** Seeks to [positionMs] in the playlist item at [mediaItemIndex]. */
    fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        // The index counts from 0 in the playlist order given to prepareVideos.
        player?.seekTo(mediaItemIndex, positionMs)
    }

    companion object {
        /**
         * 100 * 1024 * 1024 = 104,857,600 bytes, used only in replay mode.
         */
        private const val MAX_CACHE_SIZE = 100L * 1024 * 1024
        /**
         * 10 * 1024 * 1024 = 10,485,760 bytes, passed with the cache size to
         * CacheDataSourceFactory.
         */
        private const val MAX_FILE_SIZE = 10L * 1024 * 1024
    }
}
