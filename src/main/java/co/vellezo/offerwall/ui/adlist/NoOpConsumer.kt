/*
 * Rx Consumer of Unit that ignores each value it receives.
 */
package co.vellezo.offerwall.ui.adlist

import io.reactivex.functions.Consumer

internal object NoOpConsumer : Consumer<Unit> {
    override fun accept(t: Unit) {

    }

}
