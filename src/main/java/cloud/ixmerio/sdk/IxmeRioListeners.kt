package cloud.ixmerio.sdk

import android.content.Intent

/** Share requests from the app while the player is open. */
interface OnShareListener {
    fun onShare(intent: Intent) {}
    fun onShare(url: String) {}
}

/** Mute and unmute requests from the app while the player is open. */
interface OnAudioMuteListener {
    fun onMute()
    fun onUnmute()
}

/** Lets the app take over what happens when the player gains or loses audio focus. */
interface OnAudioFocusListener {
    fun onGain()
    fun onLoss()
}
