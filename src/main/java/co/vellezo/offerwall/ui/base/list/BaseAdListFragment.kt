/*
 * Fragment base type that acts as an ad list view.
 */
package co.vellezo.offerwall.ui.base.list

import co.vellezo.offerwall.ui.common.BaseFragment

abstract class BaseAdListFragment: BaseFragment(), AdListView
