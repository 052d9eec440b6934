/*
 * Declares the internal operations an implementer must supply: web and player setup and release,
 * playback, seeking and speed, video layout and orientation, status bar options, audio and mute,
 * chat input and the share sheet. The interface keeps no state of its own.
 */
package cloud.ixmerio.sdk

internal interface IxmeRioPlayerViewModelListener {
    fun close()
    fun initializeWeb()
    /**
     * Every tuning argument has a default, so callers pass only what they change. An overriding
     * implementation inherits these defaults and cannot declare its own.
     */
    fun initializePlayer(
        initAutoPlay: Boolean = false,
        handleAudioFocus: Boolean = false,
        minDurationForQualityIncreaseMs: Int = 2000,
        maxDurationForQualityDecreaseMs: Int = 25000,
        minDurationToRetainAfterDiscardMs: Int = 12000,
        bandwidthFraction: Float = 0.55f,
        bufferedFractionToLiveEdgeForQualityIncrease: Float = 0.375f,
        minBufferMs: Int = 2000,
        maxBufferMs: Int = 6000,
        bufferForPlaybackMs: Int = 2000,
        bufferForPlaybackAfterRebufferMs: Int = 1000,
    )
    fun releasePlayer()
    fun setScreenOrientation(orientation: String?)
    fun setVideoPosition(x: Int, y: Int, width: Int, height: Int, animated: Boolean)
    fun setVideoExpanded(expanded: Boolean)
    fun pauseVideo()
    fun playVideo()
    fun stopVideo()
    fun prepareVideo(url: String?)
    fun showPosterImage(url: String?, animated: Boolean)
    fun hidePlayerView()
    fun showPlayerView()
    fun enterPIP(enable: Boolean = false)
    fun enterPipOrSkip()
    fun setPlaybackSpeed(speed: Float)
    fun mute(muted: Boolean)
    fun isMuted(): Boolean
    fun isPlayerInit(): Boolean
    fun isPlaying(): Boolean
    fun resetPlayer()
    fun seekTo(position: Long)
    fun duration(): Long
    fun setStatusBarOption()
    fun resetStatusBarOption()
    fun moveToFront()
    fun deviceMute()
    fun gainAudio()
    fun isChatInputViewShown(): Boolean
    fun clearChatInput()
    fun resetInternalProperty()
    /**
     * This overload takes two integer ratio parts and a keepRatio flag. The next overload takes a
     * ratio string and an animated flag.
     */
    fun setAspectRatio(horizontalRatio: Int, verticalRatio: Int, keepRatio: Boolean)
    fun setAspectRatio(ratio: String, animated: Boolean)
    fun sendSafeAreaOnRotationChanged(top: Int = 0)
    fun setChatInputViewInfo(title: String?,placeHolder : String?, maxLength: Int?)
    fun showChatInputView()
    fun showShareSheet(data: IxmeRioPlayerShareData)

    fun checkAccessibility()
    fun setLandscapeMode()
    fun setFixedPortrait()
}
