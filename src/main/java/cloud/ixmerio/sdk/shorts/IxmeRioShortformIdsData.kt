package cloud.ixmerio.sdk.shorts

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * A list of short ids for the ids detail player: the player opens at currentId. The host's
 * more-listeners answer with the next ids, and hasMore tells whether pages follow them.
 */
@Keep
@Parcelize
data class IxmeRioShortformIdsData @JvmOverloads constructor(
    val ids: List<String>? = null,
    val currentId: String? = null,
    val referrer: String? = null,
    val hasMore: Boolean? = null
) : Parcelable
