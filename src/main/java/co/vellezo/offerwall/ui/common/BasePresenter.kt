/*
 * Lifecycle calls every presenter offers: reloading data and releasing resources.
 */
package co.vellezo.offerwall.ui.common

interface BasePresenter {
	fun refresh()
	fun destroy()
}
