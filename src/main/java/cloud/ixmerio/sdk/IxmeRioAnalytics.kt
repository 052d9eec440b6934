package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
class IxmeRioAnalytics {
    /** Where the player was opened from; sent in lower case as `_from`. */
    enum class From { SDK_DIRECT, SDK_PREVIEW }
}
