/*
 * Base for fragments that implement AdView on top of BaseFragment.
 */
package co.vellezo.offerwall.ui.detail

import co.vellezo.offerwall.ui.common.BaseFragment

abstract class BaseOfferFragment: BaseFragment(), AdView
