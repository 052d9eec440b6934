/*
 * Holds SDK settings read from JSON, where each raw value sits in a nullable private field bound
 * to its JSON key by @SerializedName. Each raw value is exposed through a non-null getter that
 * supplies a fixed default when the value is missing or null. Defaults are applied on every read
 * rather than stored, so a config with every field null still yields a full set of usable values.
 * Callers should read the public getters, not the underscored fields. Only detailUrl and
 * youtubeUrl stay nullable with no default.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class IxmeRioShortformSDKConfig(
    val detailUrl: String?,
    val youtubeUrl: String?,
    @SerializedName("detailApiInitializeCount")
    private val _detailApiInitializeCount: Int?,
    @SerializedName("detailApiPaginationCount")
    private val _detailApiPaginationCount: Int?,
    @SerializedName("listApiInitializeCount")
    private val _listApiInitializeCount: Int?,
    @SerializedName("listApiPaginationCount")
    private val _listApiPaginationCount: Int?,
    @SerializedName("previewMargin")
    private val _previewMargin: IxmeRioShortformPreviewSizeConfig?,
    @SerializedName("previewMaxSize")
    private val _previewMaxSize: Int?,
    @SerializedName("previewRadius")
    private val _previewRadius: Int?,
    @SerializedName("previewPosition")
    private val _previewPosition: IxmeRioShortformPreviewPositionConfig?,
    @SerializedName("enabledSwipeOut")
    private val _enabledSwipeOut: Boolean?,
    @SerializedName("previewUseCloseButton")
    private val _previewUseCloseButton: Boolean?,
    @SerializedName("previewDetailCollectionListAll")
    private val _previewDetailCollectionListAll: Boolean?,
    @SerializedName("mutedWhenStart")
    private val _mutedWhenStart: Boolean?,
    @SerializedName("mixWithOthers")
    private val _mixWithOthers: Boolean?,
    @SerializedName("isCached")
    private val _isCached: Boolean?,
    @SerializedName("previewIsMuted")
    private val _previewIsMuted: Boolean?
) {
    /**
     * The detail initial count defaults to 3, while the other three counts below default to 10.
     */
    val detailApiInitializeCount: Int
        get() = _detailApiInitializeCount ?: 3

    val detailApiPaginationCount: Int
        get() = _detailApiPaginationCount ?: 10

    val listApiInitializeCount: Int
        get() = _listApiInitializeCount ?: 10

    val listApiPaginationCount: Int
        get() = _listApiPaginationCount ?: 10

    val previewRadius: Int
        get() = _previewRadius ?: 10

    /**
     * If previewMargin is absent, all four sides read 16; otherwise each side is read from that
     * object.
     */
    val previewMarginRight: Int
        get() = _previewMargin?.right ?: 16

    val previewMarginLeft: Int
        get() = _previewMargin?.left ?: 16

    val previewMarginTop: Int
        get() = _previewMargin?.top ?: 16

    val previewMarginBottom: Int
        get() = _previewMargin?.bottom ?: 16

    /**
     * The previewMaxSize and previewRadius defaults are 180 and 10 respectively.
     */
    val previewMaxSize: Int
        get() = _previewMaxSize ?: 180

    /**
     * The Boolean defaults differ: swipe-out, the close button, caching, mixing and preview mute
     * default to true, while the two flags below default to false.
     */
    val enabledSwipeOut: Boolean
        get() = _enabledSwipeOut ?: true

    /**
     * A missing position falls back to BOTTOM_RIGHT.
     */
    val previewPosition: IxmeRioShortformPreviewPositionConfig
        get() = _previewPosition ?: IxmeRioShortformPreviewPositionConfig.BOTTOM_RIGHT

    val previewUseCloseButton: Boolean
        get() = _previewUseCloseButton ?: true

    val previewDetailCollectionListAll: Boolean
        get() = _previewDetailCollectionListAll ?: false

    val mutedWhenStart: Boolean
        get() = _mutedWhenStart ?: false

    val isCached: Boolean
        get() = _isCached ?: true

    val mixWithOthers: Boolean
        get() = _mixWithOthers ?: true

    val previewIsMuted: Boolean
        get() = _previewIsMuted ?: true
}
