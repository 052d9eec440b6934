/*
 * View contract the ad list presenter drives: loading and error states, clearing and showing ads,
 * and rendering tabs with a selected slug.
 */
package co.vellezo.offerwall.ui.adlist

import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.Tab
import co.vellezo.offerwall.ui.common.BaseView

interface AdListView : BaseView<AdListPresenter> {

    fun setLoading(loading: Boolean)
    fun showError()

    fun clearAds()
    fun showAds(ads: List<Ad>)

    fun showTabs(tabs: List<Tab>?, selectedSlug: String)
    fun showTab(position: Int)
}
