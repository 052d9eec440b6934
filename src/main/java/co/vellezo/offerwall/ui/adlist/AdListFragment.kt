/*
 * Abstract fragment base that joins BaseFragment with the AdListView contract.
 */
package co.vellezo.offerwall.ui.adlist

import co.vellezo.offerwall.ui.common.BaseFragment

abstract class AdListFragment : BaseFragment(), AdListView
