/*
 * Holds one shortform response: its type, detail and list of cards.
 */
package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

@Keep
data class IxmeRioShortFormData(
    val shortsType: String,
    val shortsDetail: IxmeRioShortformDetail,
    val cards: List<IxmeRioShortformCard>
)
