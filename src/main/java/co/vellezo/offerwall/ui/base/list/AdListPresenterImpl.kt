/*
 * Loads the cached ads and tags for tabSlug from the repository, keeps them, and derives the list
 * the view shows. Each accepted load goes through applyFilters, which narrows by tab and tag,
 * sorts with the comparator picked by sortType and calls view.showAds. Changing tagSlug or
 * sortType has no visible effect until applyFilters runs again. tabSlug is lateinit, so it must be
 * set before loadAds or applyFilters. Clicks are forwarded to the presenter of pagerView, so
 * pagerView must be set first.
 */
package co.vellezo.offerwall.ui.base.list

import android.content.Context
import androidx.fragment.app.Fragment
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.Tag
import co.vellezo.offerwall.data.source.AdDataSource
import co.vellezo.offerwall.data.source.AdRepository
import co.vellezo.offerwall.ui.adlist.AdListFragment
import co.vellezo.offerwall.ui.adlist.AdListPresenter as ListPagerPresenter

/**
 * Registers itself as the view's presenter as soon as it is constructed.
 */
class AdListPresenterImpl(private val repository: AdRepository, val view: AdListView, context: Context) : AdListPresenter {

	override lateinit var tabSlug: String

	var pagerView : AdListFragment? = null

	/**
	 * Unfiltered ads from the last accepted load; null until then, which applyFilters treats as an
	 * empty list.
	 */
	var ads: List<Ad>? = null
	override var filteredAds: List<Ad>? = null
	override var tags: List<Tag>? = null
	override val isLoaded: Boolean
		get() {
			return loaded
		}

	private var loaded: Boolean = false
	override var position: Int = 0
	/**
	 * The value "all" turns off tag filtering in applyFilters.
	 */
	override var tagSlug = "all"
	override var sortType = Ad.SortType.RECOMMAND

	private val recommendComparator = AdPriorityComparator
	private val recentComparator = AdStartAtComparator
	private val bigRewardComparator = AdRewardDescComparator
	private val smallRewardComparator = AdRewardAscComparator

	init {
		view.presenter = this
	}


	override fun loadAds() {
		repository.getCachedAdList(tabSlug, object : AdDataSource.LoadAdListCallback2{
			override fun onAdListLoaded(adList: List<Ad>, tagList: List<Tag>) {
				// The view must be a Fragment or this cast throws; if isAdded fails, the result is
				// dropped and ads, tags and the shown list stay as they were.
				if (!(view as Fragment).isAdded) {
					return
				}
				this@AdListPresenterImpl.tags = tagList
				this@AdListPresenterImpl.ads = adList
				loaded = true
				applyFilters()
			}

			override fun onDataNotAvailable(throwable: Throwable) {
			}
		})
	}

	override fun onAdClicked(ad: Ad) {
		(pagerView?.presenter as ListPagerPresenter).addVisibleItem(ad,tabSlug,tagSlug)
	}


	override fun applyFilters() {
		var baseItems: List<Ad> = ads ?: listOf()
		// On the "all" tab only ads whose showOnAllTab() is true are kept.
		if (tabSlug == "all") {
			baseItems = baseItems.filter { it.showOnAllTab()}
		}
		val filteredItems = mutableListOf<Ad>()
		if (tagSlug != "all") {
			// If no tag has this slug, filterTag is null, so every ad is checked against a null
			// id.
			val filterTag = tags?.firstOrNull{ it.slug == tagSlug }
			filteredItems.addAll(baseItems.filter { it.tagIds.contains(filterTag?.id) })
		} else {
			filteredItems.addAll(baseItems)
		}
		val comparator: Comparator<Ad> = when (sortType) {
			Ad.SortType.RECOMMAND -> recommendComparator
			Ad.SortType.RECENT -> recentComparator
			Ad.SortType.BIG -> bigRewardComparator
			Ad.SortType.SMALL -> smallRewardComparator
		}
		// Attendable ads first, then unavailable ones, completed ads last
		val sorted = mutableListOf<Ad>()
		// Example: A attendable, B completed, C not attendable come out as A, C, B, with each
		// group ordered by the comparator.
		sorted.addAll(filteredItems.filter { !it.isCompleted && it.isAttendable }.sortedWith(comparator))
		sorted.addAll(filteredItems.filter { !it.isCompleted && !it.isAttendable }.sortedWith(comparator))
		sorted.addAll(filteredItems.filter {it.isCompleted }.sortedWith(comparator))

		filteredAds = sorted
		view.showAds(filteredAds, tags)
	}

	/**
	 * Reloads from the repository; a successful load runs applyFilters again.
	 */
	override fun refresh() {
		loadAds()
	}

	override fun destroy() {

	}

	/**
	 * Higher priority comes first.
	 */
	private object AdPriorityComparator : Comparator<Ad> {
		override fun compare(t: Ad, u: Ad): Int {
			return u.priority.compareTo(t.priority)
		}
	}

	private object AdRewardAscComparator : Comparator<Ad> {
		override fun compare(t: Ad, u: Ad): Int {
			return t.reward.compareTo(u.reward)
		}
	}

	private object AdRewardDescComparator : Comparator<Ad> {
		override fun compare(t: Ad, u: Ad): Int {
			return u.reward.compareTo(t.reward)
		}
	}

	/**
	 * Newest startAt comes first; the first argument's startAt must not be null.
	 */
	private object AdStartAtComparator : Comparator<Ad> {
		override fun compare(t: Ad, u: Ad): Int {
			return u.startAt!!.compareTo(t.startAt)
		}
	}
}
