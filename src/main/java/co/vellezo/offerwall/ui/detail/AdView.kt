/*
 * Contract a detail screen implements so AdPresenter can drive it: loading, the ad, errors, block
 * reasons, dialogs and links. isActive lets the presenter drop callbacks that arrive late.
 */
package co.vellezo.offerwall.ui.detail

import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.VellezoError
import co.vellezo.offerwall.data.CustomDialog
import co.vellezo.offerwall.ui.common.BaseView

interface AdView : BaseView<Presenter> {
    enum class BlockReason {
        ALREADY_DONE,
        ALREADY_INSTALLED,
        NOT_FOUND_PLAYSTORE,
        EXCEED_TIME_CAP
    }

    fun isActive(): Boolean

    fun showEmpty()

    fun showAd(ad: Ad)

    fun showError(error: VellezoError)

    fun clearError()

    fun showFallback(title: String)

    fun showBlocked(reason: BlockReason)

    fun showLoading(loading: Boolean)

    fun showDialog(dialog: CustomDialog)

    fun openLink(url: String)
}
