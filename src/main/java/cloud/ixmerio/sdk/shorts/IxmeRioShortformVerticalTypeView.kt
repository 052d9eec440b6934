/*
 * Shows a vertical grid of short-form items, loading them through the inherited view model and
 * reporting which grid row should play. The view model's LiveData drives the adapter, the empty
 * view, loading, error handling and event traces, but those observers attach only when the context
 * is a LifecycleOwner. Two scroll listeners share the grid layout manager: one publishes playable
 * and visible positions, the other requests the next page near the end. submit starts a fresh
 * load, enablePlayVideos and disablePlayVideos attach and detach position tracking, and the
 * spanCount setter rebuilds the spacing for the new column count.
 */
package cloud.ixmerio.sdk.shorts

import sk.com.talsavia.R
import android.content.Context
import android.graphics.Rect
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.view.View
import androidx.annotation.Keep
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import com.google.gson.Gson

@Keep
class IxmeRioShortformVerticalTypeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : IxmeRioShortformBaseTypeView(context, attrs, defStyleAttr, IxmeRioShortform.ViewType.VERTICAL_TYPE1) {

    /**
     * The inflater passes this view as the root, so the layout is attached here and the returned
     * root is this view itself; the child lookups below go through it.
     */
    private val view by lazy(VerticalViewInflater(context, this))
    private val recyclerView by lazy { view.findViewById<RecyclerView>(R.id.recyclerView) }
    private val emptyView by lazy { view.findViewById<View>(R.id.emptyView) }
    /**
     * Starts with 2 columns, or 3 on a tablet, until spanCount is set.
     */
    private val layoutManager by lazy(VerticalGridLayoutManagerFactory(context))
    /**
     * Column count requested through spanCount before the tablet adjustment; the decoration reads
     * it to pick spacing.
     */
    private var realSpanCount = 2
    /**
     * Decoration currently on the list, kept so it can be removed before a replacement is added.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private val pagerSnapHelper = PagerSnapHelper()
    /**
     * Publishes one grid row of positions: the first row while item 0 is fully visible, the last
     * row once the final item is fully visible, and otherwise the row midway between the first and
     * last visible rows.
     */
    private val findPositionScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
            // Middle case, 2 columns, items 4 to 9 visible: rows 2 and 4 average to row 3, giving
            // [6, 7]. Last-row case, 7 items: 6 / 2 * 2 = 6, giving [6]. With no items both
            // lookups return -1, equal to itemCount - 1, and -1 / 2 * 2 is 0, so the list is
            // empty.
            val playablePositions = if (firstPosition == 0) {
                (0 until layoutManager.spanCount).toList()
            } else if (layoutManager.findLastCompletelyVisibleItemPosition() != adapter.itemCount - 1) {
                (0 until layoutManager.spanCount).map { index ->
                    ((layoutManager.findFirstVisibleItemPosition() / layoutManager.spanCount + layoutManager.findLastVisibleItemPosition() / layoutManager.spanCount) / 2) * layoutManager.spanCount + index
                }
            } else {
                ((adapter.itemCount - 1) / layoutManager.spanCount * layoutManager.spanCount until adapter.itemCount).toList()
            }
            // Computed the same way as the playable positions, so both LiveData values hold the
            // same row.
            val visiblePositions = if (firstPosition == 0) {
                // 가장 처음 아이템이면
                (0 until layoutManager.spanCount).toList()
            } else if (layoutManager.findLastCompletelyVisibleItemPosition() != adapter.itemCount - 1) {
                // 가장 마지막 아이템이 아니면
                (0 until layoutManager.spanCount).map { index ->
                    ((layoutManager.findFirstVisibleItemPosition() / layoutManager.spanCount + layoutManager.findLastVisibleItemPosition() / layoutManager.spanCount) / 2) * layoutManager.spanCount + index
                }
            } else {
                ((adapter.itemCount - 1) / layoutManager.spanCount * layoutManager.spanCount until adapter.itemCount).toList()
            }

            // Sets the value only when the row changed, so observers are not re-triggered on every
            // scroll step.
            if (this@IxmeRioShortformVerticalTypeView.playablePositionLiveData.value != playablePositions) {
                (this@IxmeRioShortformVerticalTypeView.playablePositionLiveData as MutableLiveData).value = playablePositions
            }

            if (this@IxmeRioShortformVerticalTypeView.visiblePositionLiveData.value != visiblePositions) {
                (this@IxmeRioShortformVerticalTypeView.visiblePositionLiveData as MutableLiveData).value = visiblePositions
            }
        }
    }

    /**
     * Created once per view, so every event trace sent from this view carries the same session id.
     */
    private val ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId()

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // No item animations run for list diffs or for the full-range payload refresh below.
        recyclerView.itemAnimator = null
        recyclerView.addOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Once the list holds maxCount items, no further pages are requested.
                if ((maxCount ?: Int.MAX_VALUE) <= adapter.currentList.size) return
                // Asks for the next page when fewer than 3 items lie past the last visible
                // position, e.g. 20 items with position 18 visible gives 2; the page size comes
                // from the SDK config or defaults to 10.
                if (adapter.currentList.size - layoutManager.findLastVisibleItemPosition() < 3) {
                    viewModel.more(count = IxmeRioNetwork.shortsConfig?.sdk?.listApiPaginationCount ?: 10, detailEnabled = true)
                }

            }
        })
        recyclerView.addItemDecoration(itemDecoration())
        // Observers need a lifecycle owner; with any other context only an error is logged and the
        // list never fills.
        if (context is LifecycleOwner) {
            viewModel.apply {
                list.observe(context) {
                    // Items beyond maxCount are dropped before the diff; the callback runs after
                    // the new list is committed.
                    adapter.submitList(it.let { list -> maxCount?.let { max -> list.take(max) } ?: list }) {
                        adapter.apply {
                            // Rebinds every held item with a payload so visible cards refresh even
                            // when the diff found no change.
                            notifyItemRangeChanged(0, adapter.itemCount, "payload")
                        }
                        // moreSuccess stays null until a page has been appended, so only loads
                        // before any pagination jump back to the top.
                        if (viewModel.moreSuccess.value == null) {
                            layoutManager.scrollToPositionWithOffset(0, 0)
                        }
                        emptyView.visibility = if (adapter.currentList.isEmpty().not()) View.INVISIBLE else View.VISIBLE
                    }
                }
                // SDK errors go to the handler; anything else is only logged as text.
                error.observe(context) {
                    (it as? IxmeRioCommonError)?.let { error ->
                        handler.onError(context, error)
                    } ?: errorIxmeRioLog(it.toString())
                }
                loading.observe(context) {
                    if (it == true){
                        handler.showLoading(context)
                    }else{
                        handler.hideLoading()
                    }
                }
                // Both the first load and each appended page report COLLECTION_SHOW to the host
                // handler and send a trace listing that page's short ids and the collection filter
                // as JSON.
                initializeSuccess.observe(context) {
                    IxmeRioShortform.handler.onEvent(context, "COLLECTION_SHOW", IxmeRioShortformMessageTemplateInNative(template = "VERTICAL").toJson())
                    viewModel.sendEventTrace(
                        srn = it.srn,
                        eventName = "COLLECTION_SHOW",
                        eventType = "VIEW",
                        eventCategory = "COLLECTION",
                        values = listOf(
                            "VERTICAL",
                            viewTypeToString,
                            Gson().toJson(it.shortsList?.mapNotNull { it.shortsId }),
                            Gson().toJson(
                                IxmeRioShortformCollectionData(
                                    shortsCollectionId = shortsCollectionId,
                                    tags = hashTags,
                                    tagSearchOperator = tagSearchOperator,
                                    brands = brand,
                                    skus = skus,
                                    shuffle = shuffle
                                )
                            )
                        ),
                        ixmerioSessionId = ixmerioSessionId
                    )
                }
                // Same event and trace as the first load, built from the appended page's response.
                moreSuccess.observe(context) {
                    IxmeRioShortform.handler.onEvent(context, "COLLECTION_SHOW", IxmeRioShortformMessageTemplateInNative(template = "VERTICAL").toJson())
                    viewModel.sendEventTrace(
                        srn = it.srn,
                        eventName = "COLLECTION_SHOW",
                        eventType = "VIEW",
                        eventCategory = "COLLECTION",
                        values = listOf(
                            "VERTICAL",
                            viewTypeToString,
                            Gson().toJson(it.shortsList?.mapNotNull { it.shortsId }),
                            Gson().toJson(
                                IxmeRioShortformCollectionData(
                                    shortsCollectionId = shortsCollectionId,
                                    tags = hashTags,
                                    tagSearchOperator = tagSearchOperator,
                                    brands = brand,
                                    skus = skus,
                                    shuffle = shuffle
                                )
                            )
                        ),
                        ixmerioSessionId = ixmerioSessionId
                    )
                }
            }
        } else {
            Log.e("IxmeRioShortform", IxmeRioCommonErrorData.REQUIRED_COMPONENT_ACTIVITY.toString())
        }
    }


    /**
     * Builds per-column spacing in dp and records itself as the current decoration. With one
     * requested column a phone gets 16 on both sides, while a tablet's two columns get 16/6 and
     * 5/16; otherwise outer edges get 16, inner edges 4 and middle columns 10, e.g. 3 columns,
     * position 4 is column 1 and gets 10/10.
     */
    private fun itemDecoration() = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // In a grid of two or more columns, a view not yet bound gives -1, whose remainder
            // matches neither edge column, so it gets middle-column spacing.
            val position = parent.getChildAdapterPosition(view)

            val (l, r) = if (realSpanCount == 1) {
                if (spanCount == 1) {
                    16 to 16
                } else if (position % spanCount == 0) {
                    16 to 6
                } else if (position % spanCount == spanCount - 1) {
                    5 to 16
                } else {
                    11 to 11
                }
            } else {
                if (position % spanCount == 0) {
                    16 to 4
                } else if (position % spanCount == spanCount - 1) {
                    4 to 16
                } else {
                    10 to 10
                }
            }

            // Every item gets 8 dp above and below, so adjacent rows sit 16 dp apart.
            outRect.top = 8.toDp(view.context).toInt()
            outRect.bottom = 8.toDp(view.context).toInt()
            outRect.left = l.toDp(view.context).toInt()
            outRect.right = r.toDp(view.context).toInt()
        }
    }.also {
        itemDecoration = it
    }

    /**
     * Replaces the tracked decoration rather than stacking on it; a later spanCount change removes
     * this one and restores the default spacing.
     */
    fun addItemDecoration(decor: RecyclerView.ItemDecoration) {
        itemDecoration?.let {
            recyclerView.removeItemDecoration(it)
        }
        itemDecoration = decor
        recyclerView.addItemDecoration(decor)
    }

    override fun disablePlayVideos() {
        clear()
        // Stops position updates, so the LiveData keeps its last rows while playback is off.
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        onViewDetachedFromWindow()
    }

    fun disableSnap() {
        // Passing null detaches the snap helper from the list.
        pagerSnapHelper.attachToRecyclerView(null)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        super.dispatchRestoreInstanceState(container)
        container ?: return
        // Reloads the first page once child state is restored.
        submit()
    }

    override fun enablePlayVideos() {
        clear()
        onViewAttachedToWindow()
        // Publishes the current rows at once instead of waiting for the next scroll.
        findPositionScrollListener.onScrolled(recyclerView, recyclerView.scrollX, recyclerView.scrollY)
        // Removing first keeps the listener registered only once when enable is called repeatedly.
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(findPositionScrollListener)
    }

    fun enableSnap() {
        pagerSnapHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Reading returns the layout manager's count, which on a tablet is one more than the value
     * set: setting 2 gives 3 columns and reads back 3.
     */
    var spanCount: Int
        get() = layoutManager.spanCount
        set(value) {
            realSpanCount = value
            layoutManager.spanCount = if (context.isTablet()) value + 1 else value
            itemDecoration?.let {
                recyclerView.removeItemDecoration(it)
            }
            // The decoration is rebuilt because its offsets depend on the column count; one set
            // through addItemDecoration is removed here too.
            recyclerView.addItemDecoration(itemDecoration())
        }

    /**
     * Without smoothing, jumps so the first item's top sits at the list's top edge.
     */
    override fun scrollToTop(smooth: Boolean) {
        if (smooth) recyclerView.smoothScrollToPosition(0)
        else layoutManager.scrollToPositionWithOffset(0, 0)
    }

    /**
     * Card types without a vertical counterpart are ignored, leaving the adapter's type unchanged.
     */
    fun setViewType(type: IxmeRioShortform.CardViewType) {
        val viewType = when (type) {
            IxmeRioShortform.CardViewType.CARD_TYPE0 -> IxmeRioShortform.ViewType.VERTICAL_TYPE0
            IxmeRioShortform.CardViewType.CARD_TYPE1 -> IxmeRioShortform.ViewType.VERTICAL_TYPE1
            IxmeRioShortform.CardViewType.CARD_TYPE2 -> IxmeRioShortform.ViewType.VERTICAL_TYPE2
            else -> return
        }
        adapter.customViewType = viewType
    }

    override fun submit() {
        // Without an access key nothing is cleared or requested.
        if (IxmeRioCommon.accessKey == null) return
        clear()
        // Starts a new first-page load sized by the SDK config, or 10 when it is absent.
        viewModel.shorts(
            keyword = null,
            shortsCollectionId = shortsCollectionId,
            count = IxmeRioNetwork.shortsConfig?.sdk?.listApiInitializeCount ?: 10,
            detailInfo = null,
            detailEnabled = true,
            hashTags = hashTags,
            tagSearchOperator = tagSearchOperator,
            brands = brand,
            skus = skus
        )
    }
}
