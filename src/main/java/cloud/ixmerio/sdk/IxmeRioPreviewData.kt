package cloud.ixmerio.sdk

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.toDp

/**
 * Configuration data for [IxmeRioPreview].
 *
 * All parameters are passed via this data object when creating a [IxmeRioPreview] instance.
 * The secondary constructors take the access key from [IxmeRioCommon].
 *
 * ### Usage
 *
 * ```kotlin
 * val previewData = IxmeRioPreviewData(
 *     activity = null,
 *     accessKey = "your-access-key",
 *     campaignKey = "campaign-key"
 * ).apply {
 *     position = IxmeRioPreviewPositionConfig.TOP_LEFT
 *     marginTop = 16
 *     width = 200
 *     height = 300
 *     isMuted = true
 *     radius = 12f
 * }
 * ```
 *
 * @param activity The Activity context
 * @param accessKey The SDK access key
 * @param campaignKey The campaign key
 */
@Keep
data class IxmeRioPreviewData(
    /** The Activity context */
    internal val activity: Activity?,
    /** The SDK access key */
    private val accessKey: String,
    /** The campaign key for live playback */
    val campaignKey: String
) {

    /**
     * Whether to use a custom click action.
     *
     * **Default**: `false`
     */
    var useCustomAction: Boolean = false

    /**
     * Custom click listener for preview interactions.
     *
     * **Default**: `null`
     */
    var onClickListener: View.OnClickListener? = null

    /**
     * Listener for preview initialization result.
     *
     * **Default**: `null`
     */
    var onInitializeListener: IxmeRioPreview.OnInitializeListener? = null

    /**
     * Listener called when the first frame is rendered.
     *
     * **Default**: `null`
     */
    var onRenderedFirstFrameListener: IxmeRioPreview.OnRenderedFirstFrameListener? = null

    /**
     * Listener for campaign loading result.
     *
     * **Default**: `null`
     */
    var onCampaignListener: IxmeRioPreview.OnCampaignListener? = null

    /**
     * Listener for brand loading result.
     *
     * **Default**: `null`
     */
    var onBrandListener: IxmeRioPreview.OnBrandListener? = null

    /**
     * Listener called when the preview is closed.
     *
     * **Default**: `null`
     */
    var onCloseListener: IxmeRioPreview.OnCloseListener? = null

    /**
     * Analytics referrer identifier.
     *
     * **Default**: `null`
     */
    var referrer: String? = null

    /**
     * Preview width.
     *
     * When 0, 180dp converted via [toDp] is returned. Returns 0 when no context is available.
     */
    var width: Int = 0
        get() {
            // The context check comes before the stored value, so with no context this returns 0
            // even when an explicit width was set.
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            // Here 0 marks "unset"; a negative width is returned unchanged.
            return if (field == 0) {
                // The default is recomputed on every read and never stored, so it follows whatever
                // context is current.
                180.toDp(context).toInt()
            } else {
                field
            }
        }

    /**
     * Preview height.
     *
     * When 0, 180dp converted via [toDp] is returned. Returns 0 when no context is available.
     */
    var height: Int = 0
        get() {
            // Same rule as width: with no context any set height is hidden and 0 is returned.
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if (field == 0) {
                180.toDp(context).toInt()
            } else {
                field
            }
        }

    /**
     * Top margin.
     *
     * When negative, 16dp converted via [toDp] is returned. Returns 0 when no context is available.
     */
    var marginTop: Int = -1
        get() {
            // Margins use -1 as "unset", so an explicit 0 is kept, unlike width and height, where
            // 0 means default.
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            // Any negative value, not only -1, falls back to the 16dp default.
            return if (field < 0) {
                16.toDp(context).toInt()
            } else {
                field
            }
        }

    /**
     * Bottom margin.
     *
     * When negative, 16dp converted via [toDp] is returned. Returns 0 when no context is available.
     */
    var marginBottom: Int = -1
        get() {
            // With no context the getter returns 0 regardless of the stored margin.
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if (field < 0) {
                16.toDp(context).toInt()
            } else {
                field
            }
        }

    /**
     * Left margin.
     *
     * When negative, 16dp converted via [toDp] is returned. Returns 0 when no context is available.
     */
    var marginLeft: Int = -1
        get() {
            // Same fallback as the other margins: negative means default, and no context gives 0.
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if (field < 0) {
                16.toDp(context).toInt()
            } else {
                field
            }
        }

    /**
     * Right margin.
     *
     * When negative, 16dp converted via [toDp] is returned. Returns 0 when no context is available.
     */
    var marginRight: Int = -1
        get() {
            // An explicit margin is returned as stored only while a context is available.
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if (field < 0) {
                16.toDp(context).toInt()
            } else {
                field
            }
        }

    /**
     * Whether transition is allowed.
     *
     * **Default**: `true`
     */
    var canTransition: Boolean = true

    /**
     * Whether vibration is enabled.
     *
     * **Default**: `true`
     */
    var canVibrated: Boolean = true

    /**
     * Whether to show the close button.
     *
     * **Default**: `false`
     */
    var useCloseButton: Boolean = false

    /**
     * Anchor position for the preview on screen.
     *
     * **Default**: [IxmeRioPreviewPositionConfig.BOTTOM_RIGHT]
     */
    var position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT

    /**
     * Corner radius of the preview box.
     *
     * When negative and a context is available, it is set to 10dp converted via
     * [cloud.ixmerio.sdk.common.extension.toDp].
     *
     * **Default**: `-1f`
     */
    var radius: Float = -1f
        get() {
            // Unlike width and margins, the default is written back into the field, so it is
            // computed once and later reads reuse it.
            if (field < 0f) {
                // Without a context the raw negative value (-1f by default) is returned and
                // nothing is cached, so a later read can still resolve it.
                val context = IxmeRioCommon.atomicContext.get() ?: return field
                // After this the field is non-negative, so the default is not recomputed unless a
                // negative radius is set again.
                field = 10.toDp(context)
            }
            return field
        }

    /**
     * Whether swipe-out gesture is enabled to close the preview.
     *
     * **Default**: `true`
     */
    var enabledSwipeOut: Boolean = true

    /**
     * Whether to start video playback on mute.
     *
     * **Default**: `true`
     */
    var isMuted: Boolean = true

    /**
     * Creates a [IxmeRioPreviewData] without an Activity, using the access key from [IxmeRioCommon].
     *
     * @param campaignKey The campaign key
     */
    constructor(campaignKey: String) : this(null, IxmeRioCommon.accessKey!!, campaignKey)

    /**
     * Creates a [IxmeRioPreviewData] with a specific Activity, using the access key from [IxmeRioCommon].
     *
     * @param activity The Activity context
     * @param campaignKey The campaign key
     */
    constructor(activity: Activity?, campaignKey: String) : this(activity, IxmeRioCommon.accessKey!!, campaignKey)

    /**
     * The activity is held privately and exposed only here; it is null when built with the
     * campaign-key-only constructor.
     */
    fun getActivity(): Activity? = activity
}
