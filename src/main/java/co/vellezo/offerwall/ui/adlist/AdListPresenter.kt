/*
 * Presenter contract for the ad list: it loads ads, supplies one fragment per tab position and
 * records visible ads for impressions.
 */
package co.vellezo.offerwall.ui.adlist

import androidx.fragment.app.Fragment

import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.ui.common.BasePresenter

interface AdListPresenter : BasePresenter {

    fun loadAds()

    fun getFragment(position: Int): Fragment

    fun addVisibleItem(ad: Ad, tabSlug: String, tagSlug: String)

}
