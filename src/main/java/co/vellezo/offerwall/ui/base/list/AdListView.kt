/*
 * View side of the ad list, which renders the filtered ads together with the tag list.
 */
package co.vellezo.offerwall.ui.base.list

import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.Tag
import co.vellezo.offerwall.ui.common.BaseView

interface AdListView : BaseView<AdListPresenter> {
	fun showAds(ads: List<Ad>?, tags: List<Tag>?)
}
