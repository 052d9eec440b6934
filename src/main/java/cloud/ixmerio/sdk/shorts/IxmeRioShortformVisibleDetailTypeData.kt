package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * Data class specifying the visibility of various elements for each IxmeRioShortform item during playback
 * @param isBookmarkVisible Visibility of the bookmark button
 * @param isShareButtonVisible Visibility of the share button
 * @param isCommentButtonVisible Visibility of the comment button
 * @param isLikeButtonVisible Visibility of the like button
 */
@Keep
data class IxmeRioShortformVisibleDetailTypeData(
    @JvmField var isBookmarkVisible: Boolean = true,
    @JvmField var isShareButtonVisible: Boolean = true,
    @JvmField var isCommentButtonVisible: Boolean = true,
    @JvmField var isLikeButtonVisible: Boolean = true
) {
    fun setBookmarkVisible(isBookmarkVisible: Boolean) {
        this.isBookmarkVisible = isBookmarkVisible
    }

    /**
     * The setter name differs from the field: callers use setShareVisible, not
     * setShareButtonVisible.
     */
    fun setShareVisible(isShareButtonVisible: Boolean) {
        this.isShareButtonVisible = isShareButtonVisible
    }

    fun setCommentVisible(isCommentButtonVisible: Boolean) {
        this.isCommentButtonVisible = isCommentButtonVisible
    }

    fun setLikeButtonVisible(isLikeButtonVisible: Boolean) {
        this.isLikeButtonVisible = isLikeButtonVisible
    }
}
