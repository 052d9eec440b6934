/*
 * Bundles an activity, an access key and an optional list of shortform items with preview display
 * settings. Size, margin and radius use sentinel values that their getters replace with toDp
 * results on every read. An unset value is therefore never stored, and the field keeps its
 * sentinel. equals and hashCode cover only the three constructor values.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.view.View
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

@Keep
data class IxmeRioShortformPreviewInternalData(
    private val activity: Activity,
    private val accessKey: String,
    private val shortsList: List<IxmeRioShortformData>?,
    ) {
    fun getActivity(): Activity = activity
    fun getAccessKey(): String = accessKey
    fun getData() = shortsList
    var parentSrn: String? = null
    var referrer: String? = null

    /**
     * The JvmName annotations give Java callers getIsNativeEventTrace and setIsNativeEventTrace
     * instead of the default isNativeEventTrace and setNativeEventTrace.
     */
    @get:JvmName("getIsNativeEventTrace")
    @set:JvmName("setIsNativeEventTrace")
    var isNativeEventTrace = false

    var relatedData : IxmeRioShortformRelatedData? = null

    var width: Int = 0
        get() {
            // Only exactly 0 means unset: width = 0 reads as 180.toDp(activity) truncated to Int,
            // while a negative width is returned unchanged.
            if (field == 0) {
                return 180.toDp(activity).toInt()
            }
            return field
        }
    var height: Int = 0
        get() {
            if (field == 0) {
                return 180.toDp(activity).toInt()
            }
            return field
        }
    /**
     * Margins use -1 as unset, so 0 is a valid margin; any negative value, such as -5, reads as
     * 16.toDp(activity) truncated to Int.
     */
    var marginTop: Int = -1
        get() {
            if (field < 0) {
                return 16.toDp(activity).toInt()
            }
            return field
        }
    var marginBottom: Int = -1
        get() {
            if (field < 0) {
                return 16.toDp(activity).toInt()
            }
            return field
        }
    var marginLeft: Int = -1
        get() {
            if (field < 0) {
                return 16.toDp(activity).toInt()
            }
            return field
        }
    var marginRight: Int = -1
        get() {
            if (field < 0) {
                return 16.toDp(activity).toInt()
            }
            return field
        }

    /**
     * Unlike the Int fields, the toDp result is returned as a Float without truncation.
     */
    var radius: Float = -1.0F
        get() {
            if (field < 0F) {
                return 10.toDp(activity)
            }
            return field
        }

    /**
     * These options have concrete defaults: the flags are true except useCustomAction, and
     * position is BOTTOM_RIGHT.
     */
    var canTransition: Boolean = true
    /**
     * Java sees getIsAutoClosed and setIsAutoClosed, matching the setter name in
     * IxmeRioShortformPreviewData.
     */
    @get:JvmName("getIsAutoClosed")
    @set:JvmName("setIsAutoClosed")
    var isAutoClosed: Boolean = true
    var canVibrated: Boolean = true
    var useCloseButton: Boolean = true
    var position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT
    var onClickListener: View.OnClickListener? = null
    var enabledSwipeOut: Boolean = true
    var isMuted: Boolean = true
    var useCustomAction: Boolean = false
}
