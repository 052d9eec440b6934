/*
 * Describes one offerwall campaign as a mutable model filled by Gson; every property has an
 * initializer, so keys missing from the JSON keep their defaults. Derived getters layer display
 * and filtering on the raw fields: parsedRewardText looks up the reward type's unit,
 * isPassedTargetPackages asks VellezoSdk about installed packages, and isVisible(gender,
 * birthYear) applies the targeting fields.
 */
package co.vellezo.offerwall.data

import com.google.gson.annotations.SerializedName
import java.util.Date
import vellezo.sdk.Gender
import vellezo.sdk.VellezoSdk

/** One campaign of the offerwall, as the ads API sends it (snake_case JSON). */
class Ad {
    var id: Int = 0
    var priority: Int = 0
    var tabId: Int = 0
    var tagIds: List<Int> = emptyList()
    var showOnAllTab: Boolean = false
    var isAttendable: Boolean = true
    var reward: Int = 0
    var startAt: Date? = null
    var viewUrl: String = ""
    var title: String? = null
    var subtitle: String? = null
    var subtitle2: String? = null
    var titleBar: String? = null
    var thumbImage: String? = null
    var isNew: Boolean = false
    var rewardTypeId: Int = 0
    var rewardText: String? = null
    var viewItemsInfo: ViewItemsInfo? = null
    var callToAction: String? = null
    var isCallToActionEnabled: Boolean = true
    var nextParticipateAt: Long = 0
    var delayCompleteAt: Long = 0
    var isCompleted: Boolean = false
    var adStatus: AdStatus = AdStatus.NONE
    var accumulableReward: Int = 0
    var isCostPerInstall: Boolean = false
    var packageName: String? = null
    /**
     * The bare server flag, which the two-argument isVisible also requires along with the
     * targeting checks.
     */
    @SerializedName("is_visible")
    var isVisible: Boolean = true
    var targetPackages: List<String> = emptyList()
    /**
     * A null targeting field sets no limit, and both birth-year bounds are inclusive: min 1990 and
     * max 2000 show the ad to 1990 and 2000 but not to 1985.
     */
    var targetGender: String? = null
    var targetMinBirthYear: Int? = null
    var targetMaxBirthYear: Int? = null

    /**
     * Holds the same value as isCallToActionEnabled under another name.
     */
    val callToActionEnabled: Boolean
        get() = isCallToActionEnabled

    /** The reward as "{reward} {unit}" of its reward type (or the bare number). */
    val parsedRewardText: String
        get() = co.vellezo.offerwall.utils.RewardTypes.findById(rewardTypeId)?.let { "$reward ${it.unit}" } ?: "$reward"

    /** None of the packages the campaign is closed to is installed. */
    val isPassedTargetPackages: Boolean
        get() = targetPackages.none { VellezoSdk.isPackageInstalled(it) }

    fun showOnAllTab(): Boolean = showOnAllTab

    /** A native detail page (vellezo://), not a web page. */
    fun isNativeView(): Boolean = viewUrl.startsWith("vellezo://")

    /** Visible, and aimed at this gender and birth year (where the campaign names them). */
    fun isVisible(gender: Gender, birthYear: Int): Boolean =
        isVisible &&
            (targetGender == null || targetGender == gender.label) &&
            (targetMinBirthYear == null || birthYear >= targetMinBirthYear!!) &&
            (targetMaxBirthYear == null || birthYear <= targetMaxBirthYear!!)

    /**
     * Texts of the detail page; callToActionEnabled defaults to true when absent.
     */
    class ViewItemsInfo {
        var titleBar: String? = null
        var image: String? = null
        var title: String? = null
        var subtitle: String? = null
        var eventNotice: String? = null
        var callToAction: String? = null
        var noticeDetail: String? = null
        var eventNoticeImage: String? = null
        var callToActionEnabled: Boolean = true
    }

    /**
     * Read from the lowercase strings named on each constant.
     */
    enum class AdStatus {
        @SerializedName("none") NONE,
        @SerializedName("normal") NORMAL,
        @SerializedName("exceed_time_cap") EXCEED_TIME_CAP
    }

    /**
     * parsedName is the label shown for each sort order.
     */
    enum class SortType(val parsedName: String) {
        RECOMMAND("추천순"),
        RECENT("최신순"),
        BIG("리워드 높은순"),
        SMALL("리워드 낮은순");

        /**
         * This is the ordinal, so reordering the constants renumbers them: RECOMMAND is now 0 and
         * SMALL is 3.
         */
        val value: Int
            get() = ordinal

        companion object {
            /**
             * Any number with no match, such as 7 or -1, falls back to RECOMMAND.
             */
            fun fromValue(value: Int): SortType = values().firstOrNull { it.value == value } ?: RECOMMAND
        }
    }
}
