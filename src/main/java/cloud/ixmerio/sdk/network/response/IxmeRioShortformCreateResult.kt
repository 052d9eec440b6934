/*
 * Describes a created short by its ids, detail, activity, cards and type; detail and cards reuse
 * the request-side types, not response-side data classes.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCard
import cloud.ixmerio.sdk.network.request.IxmeRioShortformDetail

@Keep
data class IxmeRioShortformCreateResult(
    val shortsId: String?,
    val srn: String?,
    val shortsDetail: IxmeRioShortformDetail?,
    val activity: IxmeRioShortformActivity?,
    val cards: List<IxmeRioShortformCard>?,
    val shortsType: String?
)
