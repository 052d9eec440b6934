/*
 * Lets a view hold the presenter of type T that drives it.
 */
package co.vellezo.offerwall.ui.common

interface BaseView<T> {
	var presenter: T
}
