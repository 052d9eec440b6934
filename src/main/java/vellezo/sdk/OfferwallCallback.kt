/*
 * Abstract callbacks for URL handling, general errors and API errors.
 */
package vellezo.sdk

import co.vellezo.offerwall.data.VellezoError

/**
 *
 * 현재 url 콜백 제공
 */
abstract class OfferwallCallback {
    abstract fun handleUrl(url: String): Boolean
    abstract fun onError(throwable: Throwable)
    abstract fun onApiError(error: VellezoError)
}
