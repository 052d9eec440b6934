package cloud.ixmerio.sdk

import androidx.annotation.Keep

/** Shape of the picture-in-picture window (turned to match a landscape video). */
@Keep
enum class IxmeRioPIPRatio { RATIO_9X16, RATIO_1X1, RATIO_1X2, RATIO_2X3, RATIO_3X4 }
