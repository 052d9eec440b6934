package cloud.ixmerio.sdk

import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonUserGender

/** Gender of an [IxmeRioUser]. */
@Keep
enum class IxmeRioUserGender {
    Female, Male, Neutral;

    fun toCommonUserGender(): IxmeRioCommonUserGender = IxmeRioCommonUserGender.valueOf(name)
}
