/*
 * Holds one shortform data item, which may be null.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

@Keep
data class IxmeRioShortformMetaData(
    val shorts: IxmeRioShortformData?
)
