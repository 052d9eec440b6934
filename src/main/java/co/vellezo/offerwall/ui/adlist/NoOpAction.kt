/*
 * Rx Action whose run does nothing, for completions needing no handling.
 */
package co.vellezo.offerwall.ui.adlist

import io.reactivex.functions.Action

internal object NoOpAction : Action {
    override fun run() {

    }

}
