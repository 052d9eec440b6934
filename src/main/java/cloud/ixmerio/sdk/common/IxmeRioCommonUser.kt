/*
 * Holds a user's id and optional profile fields and flattens them into one key-value map via
 * toMap, with custom entries merged last.
 */
package cloud.ixmerio.sdk.common

import androidx.annotation.Keep

@Keep
data class IxmeRioCommonUser(
    @JvmField val userId: String,
    @JvmField var userName: String? = null,
    @JvmField var age: Int? = null,
    @JvmField var gender: IxmeRioCommonUserGender? = null,
    @JvmField var userScore: Int? = null,
    @JvmField var custom: Map<String, Any>? = mutableMapOf()
) {
    /**
     * Passes null for custom, so a user built this way has no custom map rather than the empty one
     * the primary constructor defaults to; toMap treats both the same.
     */
    constructor(userId: String) : this(userId, null, null, null, null, null)

    fun toMap(): Map<String, Any?> = mutableMapOf<String, Any?>().also {
        it["userId"] = userId
        it["userName"] = userName
        it["age"] = age
        it["gender"] = gender?.text
        it["userScore"] = userScore
        // Custom entries are written last, so a custom key such as "age" overwrites the standard
        // field of that name.
        it.putAll(custom ?: emptyMap())
    }

    fun setUserName(userName: String?) {
        this.userName = userName
    }

    fun setAge(age: Int?) {
        this.age = age
    }

    fun setGender(gender: IxmeRioCommonUserGender?) {
        this.gender = gender
    }

    fun setUserScore(userScore: Int?) {
        this.userScore = userScore
    }

    fun setCustom(map: Map<String, Any>?) {
        // The entries are copied into a new mutable map, and null becomes an empty map.
        this.custom = mutableMapOf<String, Any>().also {
            it.putAll(map ?: emptyMap())
        }
    }

}
