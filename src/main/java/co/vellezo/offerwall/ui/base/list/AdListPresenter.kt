/*
 * Contract for a presenter that loads one tab's ads and exposes them filtered by tagSlug and
 * sorted by sortType.
 */
package co.vellezo.offerwall.ui.base.list

import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.Tag
import co.vellezo.offerwall.ui.common.BasePresenter

interface AdListPresenter: BasePresenter {
	fun loadAds()

	fun onAdClicked(ad: Ad)

	var position: Int

	val isLoaded: Boolean

	val filteredAds: List<Ad>?

	var tagSlug: String

	var sortType: Ad.SortType

	val tags: List<Tag>?

	val tabSlug: String

	fun applyFilters()
}
