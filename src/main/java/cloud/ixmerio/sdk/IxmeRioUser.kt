/*
 * Mutable user profile that converts into an `IxmeRioCommonUser`, where a null `userId` becomes an
 * empty string and gender is mapped through `toCommonUserGender`.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonUser

@Keep
data class IxmeRioUser(
    var userId: String? = "",
    var userName: String? = null,
    var age: Int? = null,
    var gender: IxmeRioUserGender? = IxmeRioUserGender.Neutral,
) {
    var userScore: Int? = null

    val customParameters: LinkedHashMap<String, String> = LinkedHashMap()
    /**
     * Adding an existing key replaces its value but keeps its original insertion position.
     */
    fun addCustomParameter(key: String, value: String) {
        customParameters[key] = value
    }

    fun toCommonUser(): IxmeRioCommonUser {
        return IxmeRioCommonUser(
            userId = userId ?: "",
            userName = userName,
            age = age,
            gender = gender?.toCommonUserGender(),
            userScore = userScore,
            custom = customParameters,
        )
    }
}
