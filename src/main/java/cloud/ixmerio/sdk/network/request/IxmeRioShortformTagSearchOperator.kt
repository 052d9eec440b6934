package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/** How several tags are combined in a collection search. */
@Keep
enum class IxmeRioShortformTagSearchOperator { OR, AND }
