/*
 * Waits 300 ms, then seeks the player to 0, 0L and plays.
 */
package cloud.ixmerio.sdk.shorts

import kotlinx.coroutines.delay

internal suspend fun playbackRestart(preview: IxmeRioShortformPreview) {
    delay(300)
    preview.playerView.seekTo(0, 0L)
    preview.playerView.playVideo()
}
