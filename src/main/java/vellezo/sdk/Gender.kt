/*
 * User gender, each value paired with a text label.
 */
package vellezo.sdk

/**
 * 유저의 성별
 */
enum class Gender (val label: String) {
    UNKNOWN("other"),
    MALE("man"),
    FEMALE("woman");

    companion object {
        fun fromLabel(value:String): Gender? {
            // A label that matches nothing, such as "x", falls back to UNKNOWN, so this never
            // returns null.
            return Gender.values().firstOrNull{it.label == value} ?: Gender.UNKNOWN
        }
    }

}
