/*
 * Rx error Consumer that discards each Throwable it receives, silently.
 */
package co.vellezo.offerwall.ui.adlist

import io.reactivex.functions.Consumer

internal object NoOpErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {

    }

}
