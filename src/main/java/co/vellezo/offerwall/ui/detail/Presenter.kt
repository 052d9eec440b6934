/*
 * Extends BasePresenter with loading an ad and joining its offer.
 */
package co.vellezo.offerwall.ui.detail

import co.vellezo.offerwall.ui.common.BasePresenter

interface Presenter : BasePresenter {
    fun loadAd(from: String)

    fun participate()
}
