/*
 * Pairs a sound alias with the URL its file is downloaded from.
 */
package cloud.ixmerio.sdk.utils

import androidx.annotation.Keep

@Keep
data class IxmeRioSound(
    val alias:String,
    val url:String
)
