/*
 * Carries a brand's name, identifier and image URL as nullable strings, which Gson reads from
 * differently named JSON keys.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class IxmeRioPlayerBrand(
    @SerializedName("brandName")
    val name: String?,
    @SerializedName("brandIdentifier")
    val identifier: String?,
    @SerializedName("brandImageUrl")
    val imageUrl: String?,
)
