/*
 * Holds one process-wide list of reward types parsed from a JSON array string. updateFromJson
 * returns early when the string matches the last one. Otherwise it reads each element as a string
 * through RewardType.fromJson, drops null results, and replaces the list. findById and
 * getHighestPriority read whatever list was set last.
 */
package co.vellezo.offerwall.utils

import co.vellezo.offerwall.data.RewardType
import org.json.JSONArray

object RewardTypes {

    private var rewardTypes: List<RewardType> = emptyList()
    private var lastJson: String = ""

    class PriorityComparator<T> : Comparator<T> {
        /**
         * The arguments are swapped to sort by descending priority, so priorities 1, 5, 3 become
         * 5, 3, 1. Ties keep list order because sortedWith is stable.
         */
        override fun compare(o1: T, o2: T): Int = compareValues((o2 as RewardType).priority, (o1 as RewardType).priority)
    }

    fun updateFromJson(json: String) {

        if (lastJson == json) {
            return
        }
        lastJson = json
        val rewardTypesArray = JSONArray(lastJson)
        val newRewardTypes = mutableListOf<RewardType>()
        for (i in 0 until rewardTypesArray.length()) {
            val rewardTypeJson = rewardTypesArray.getString(i)
            RewardType.fromJson(rewardTypeJson)?.let {
                newRewardTypes.add(it)
            }
        }

        setRewardTypes(newRewardTypes)
    }

    fun setRewardTypes(newRewardTypes: List<RewardType>) {
        rewardTypes = newRewardTypes
        VellezoLog.print("Reward Type Cnt : ${rewardTypes.size}")
    }

    /**
     * With duplicate ids, the first in list order wins. Returns null if none match.
     */
    fun findById(id: Int): RewardType? = rewardTypes.firstOrNull { it.id == id }

    /**
     * Sorts a fresh copy on each call and returns null when the list is empty.
     */
    fun getHighestPriority(): RewardType? = rewardTypes.sortedWith(PriorityComparator<RewardType>()).firstOrNull()
}
