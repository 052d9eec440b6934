/*
 * Shows short-form cards as a vertical grid in a RecyclerView, loads them page by page through the
 * view model, and publishes which card positions should play. Construction inflates the layout
 * into the view and installs the layout manager, adapter, spacing decoration and two scroll
 * listeners. It then observes the view model's LiveData, but only when the context is a
 * LifecycleOwner. List updates flow into the adapter, errors and loading go to the handler, and
 * each successful load emits COLLECTION_SHOW events. submit starts the first load and the paging
 * listener fetches later pages; enablePlayVideos and disablePlayVideos attach and detach position
 * tracking, while setSpanCount rebuilds columns and margins.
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
import androidx.recyclerview.widget.RecyclerView.ItemDecoration
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import com.google.gson.Gson

@Keep
class IxmeRioShortformCardTypeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0
): IxmeRioShortformBaseTypeView(context, attrs, defStyleAttr, IxmeRioShortform.ViewType.CARD_TYPE1) {

    /**
     * The decoration currently installed, either built-in or supplied by the caller; it is kept so
     * setSpanCount and addItemDecoration can remove it before adding a replacement.
     */
    private var itemDecoration: ItemDecoration? = null

    /**
     * Resolving this inflates the layout into the view itself; the first access comes from init
     * through recyclerView, so the children exist before any wiring happens.
     */
    private val view: View by lazy(ItemViewInflater(context, this))
    private val recyclerView: RecyclerView by lazy { view.findViewById(R.id.recyclerView) }
    private val emptyView: View by lazy { view.findViewById(R.id.emptyView) }

    /**
     * Starts with one span, or two on tablets, which matches realSpanCount's default of 1 plus the
     * tablet extra until setSpanCount changes it.
     */
    private val layoutManager: GridLayoutManager by lazy(GridLayoutManagerFactory(context))

    /**
     * Span count requested by the caller; on tablets the layout manager uses one span more.
     * */
    private var realSpanCount: Int = 1

    /**
     * Created once per view and attached to recyclerView only while enableSnap is in effect.
     */
    private val pagerSnapHelper = PagerSnapHelper()

    /**
     * Publishes which positions should play and which count as visible; the lists are rows of
     * spanCount positions derived from the layout manager, not from dx or dy.
     */
    private val findPositionScrollListener = object: RecyclerView.OnScrollListener(){
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // There are three cases. At the top, the first row is chosen. When the last item is
            // not fully shown, the row halfway between the first and last visible rows is chosen:
            // spanCount 2 with visible positions 4 to 9 gives rows 2 and 4, middle row 3,
            // positions [6, 7]. Otherwise the final row is chosen: 7 items with spanCount 2 gives
            // [6].
            val playablePositionRange = if(layoutManager.findFirstCompletelyVisibleItemPosition() == 0){
                (0 until layoutManager.spanCount).toList()
            }
            else if(layoutManager.findLastCompletelyVisibleItemPosition() != adapter.itemCount - 1){
                (0 until layoutManager.spanCount).map {
                    ((layoutManager.findFirstVisibleItemPosition() / layoutManager.spanCount + (layoutManager.findLastVisibleItemPosition() / layoutManager.spanCount))/2) * layoutManager.spanCount + it
                }
            } else {
                ((adapter.itemCount - 1) / layoutManager.spanCount) * layoutManager.spanCount until adapter.itemCount
            }.toList()

            // Computed with exactly the same rules as playablePositionRange, so both lists hold
            // the same positions.
            val visibleRange = if(layoutManager.findFirstCompletelyVisibleItemPosition() == 0){
                (0 until layoutManager.spanCount).toList()
            }
            else if(layoutManager.findLastCompletelyVisibleItemPosition() != adapter.itemCount - 1){
                (0 until layoutManager.spanCount).map {
                    ((layoutManager.findFirstVisibleItemPosition() / layoutManager.spanCount + (layoutManager.findLastVisibleItemPosition() / layoutManager.spanCount))/2) * layoutManager.spanCount + it
                }
            } else {
                ((adapter.itemCount - 1) / layoutManager.spanCount) * layoutManager.spanCount until adapter.itemCount
            }.toList()

            // Each value is set only when its list differs, so observers are not notified again on
            // every scroll step that keeps the same row.
            if(playablePositionLiveData.value != playablePositionRange) (playablePositionLiveData as MutableLiveData).value = playablePositionRange
            if(visiblePositionLiveData.value != visibleRange) (visiblePositionLiveData as MutableLiveData).value = visibleRange
        }
    }
    /**
     * Generated once per view instance and attached to every event trace this view sends.
     */
    private val ixmerioSessionId: String = IxmeRioCommon.makeIxmerioSeesionId()

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // With no animator, the full-range change notification after each submit rebinds items
        // without change animations.
        recyclerView.itemAnimator = null
        recyclerView.addOnScrollListener(findPositionScrollListener)

        // This paging trigger runs on scroll state changes, not on each scrolled step.
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // A null maxCount means no limit. Paging stops once the list already holds
                // maxCount items or more.
                val maxCount = maxCount ?: Int.MAX_VALUE
                if(maxCount <= adapter.currentList.size) return

                // Loads the next page when fewer than three items lie past the last visible
                // position; 20 items with last visible 18 gives 2 and triggers it. The page size
                // falls back to 10 without config.
                if(adapter.currentList.size - layoutManager.findLastVisibleItemPosition() < 3){
                    viewModel.more(IxmeRioNetwork.shortsConfig?.sdk?.listApiPaginationCount ?: 10, true)
                }
            }
        })
        // itemDecoration() also records the decoration in the field, so a later setSpanCount call
        // can remove it.
        recyclerView.addItemDecoration(itemDecoration())

        // Observers need a LifecycleOwner context; otherwise only an error is logged and the list
        // is never filled from the view model.
        if(context is LifecycleOwner){
            viewModel.list.observe(context) { list ->
                val submitedList = maxCount?.let {
                    list.take(it)
                } ?: list
                adapter.submitList(submitedList) {
                    // Runs after the diff is applied and rebinds every item with a payload, so
                    // items the diff kept are updated too.
                    adapter.notifyItemRangeChanged(0, adapter.itemCount, "payload")
                    // Jumps to the top only while moreSuccess has never emitted, so the scroll
                    // position is kept once paging has appended items.
                    if(viewModel.moreSuccess.value == null){
                        layoutManager.scrollToPositionWithOffset(0, 0)
                    }

                    // INVISIBLE rather than GONE hides the empty view while keeping its layout
                    // space.
                    emptyView.visibility = if(adapter.currentList.isNotEmpty()) INVISIBLE else VISIBLE
                }
            }
            viewModel.error.observe(context){
                // Only IxmeRioCommonError values go to the handler; anything else is just logged.
                if(it is IxmeRioCommonError){
                    handler.onError(context, it)
                } else {
                    errorIxmeRioLog(it.toString())
                }
            }
            viewModel.loading.observe(context){
                if(it) handler.showLoading(context) else handler.hideLoading()
            }
            // Sent after the first page loads: a native COLLECTION_SHOW event, plus a trace. The
            // trace values are the card label, the view type, a JSON array of the non-null short
            // ids and JSON of the collection query.
            viewModel.initializeSuccess.observe(context){shorts->
                IxmeRioShortform.handler.onEvent(context, eventId = "COLLECTION_SHOW", messageInNative = IxmeRioShortformMessageTemplateInNative("CARD").toJson())
                viewModel.sendEventTrace(
                    shorts.srn,
                    "COLLECTION_SHOW",
                    "VIEW",
                    "COLLECTION",
                    ixmerioSessionId = ixmerioSessionId,
                    values = listOf(
                        "CARD",
                        viewTypeToString,
                        Gson().toJson(
                            shorts.shortsList?.mapNotNull {
                                it.shortsId
                            }
                        ),
                        Gson().toJson(
                            IxmeRioShortformCollectionData(
                                shortsCollectionId = shortsCollectionId,
                                tags = hashTags,
                                tagSearchOperator = tagSearchOperator,
                                brands = brand,
                                skus = skus,
                                shuffle = viewModel.shuffle
                            )
                        ),
                    )
                )
            }
            // Each page loaded by paging sends the same event and trace as the first load,
            // carrying that page's ids.
            viewModel.moreSuccess.observe(context){shorts ->
                IxmeRioShortform.handler.onEvent(context, eventId = "COLLECTION_SHOW", messageInNative = IxmeRioShortformMessageTemplateInNative("CARD").toJson())
                viewModel.sendEventTrace(
                    shorts.srn,
                    "COLLECTION_SHOW",
                    "VIEW",
                    "COLLECTION",
                    ixmerioSessionId = ixmerioSessionId,
                    values = listOf(
                        "CARD",
                        viewTypeToString,
                        Gson().toJson(
                            shorts.shortsList?.mapNotNull {
                                it.shortsId
                            }
                        ),
                        Gson().toJson(
                            IxmeRioShortformCollectionData(
                                shortsCollectionId = shortsCollectionId,
                                tags = hashTags,
                                tagSearchOperator = tagSearchOperator,
                                brands = brand,
                                skus = skus,
                                shuffle = viewModel.shuffle
                            )
                        ),
                    )
                )
            }
        } else {
            Log.e("IxmeRioShortform", IxmeRioCommonErrorData.REQUIRED_COMPONENT_ACTIVITY.toString())
        }
    }

    /**
     * Removes the position listener before running detach handling, so no new playable positions
     * are published until enablePlayVideos runs.
     */
    override fun disablePlayVideos() {
        clear()
        recyclerView.removeOnScrollListener(findPositionScrollListener)

        onViewDetachedFromWindow()
    }

    override fun enablePlayVideos() {
        clear()
        onViewAttachedToWindow()

        // Calls onScrolled directly so the current positions are published at once instead of
        // after the next scroll; the listener ignores dx and dy.
        findPositionScrollListener.onScrolled(recyclerView, recyclerView.scrollX, recyclerView.scrollY)
        // Removing before adding keeps the listener registered only once, even when it was never
        // removed.
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(findPositionScrollListener)
    }

    override fun submit() {
        // Without an access key, nothing is cleared or requested.
        if(IxmeRioCommon.accessKey != null){
            clear()
            // Requests the first page with the initial count from config, falling back to 10;
            // later pages come from the paging listener.
            viewModel.shorts(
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

    override fun scrollToTop(smoothScroll: Boolean) {
        if (smoothScroll) {
            recyclerView.smoothScrollToPosition(0)
        } else {
            // Jumps without animation and puts position 0 flush with the top edge.
            layoutManager.scrollToPositionWithOffset(0,0)
        }
    }

    fun setVisibleDescription(isVisible: Boolean) {
        visibleDescriptionLiveData.value = isVisible
    }



    /**
     * Make each shorts item's card type view
     *
     * @param viewType The card type to apply to this short item view.
     * */
    fun setViewType(viewType: IxmeRioShortform.CardViewType) {
        // Maps each public card type one-to-one onto the matching ViewType stored on the adapter.
        when(viewType) {
            IxmeRioShortform.CardViewType.CARD_TYPE0 -> {
                adapter.customViewType = IxmeRioShortform.ViewType.CARD_TYPE0
            }
            IxmeRioShortform.CardViewType.CARD_TYPE1 -> {
                adapter.customViewType = IxmeRioShortform.ViewType.CARD_TYPE1
            }
            IxmeRioShortform.CardViewType.CARD_TYPE2 -> {
                adapter.customViewType = IxmeRioShortform.ViewType.CARD_TYPE2
            }
        }
    }

    fun setSpanCount(spanCount: Int) {
        // The requested count drives the decoration's margins, while tablets get one extra column
        // in the layout manager, so 2 becomes 3.
        realSpanCount = spanCount
        layoutManager.spanCount = if (context.isTablet()) spanCount + 1 else spanCount

        // Removes whichever decoration was tracked, including one the caller added, and installs a
        // fresh built-in one, so a custom decoration does not survive a span change.
        itemDecoration?.let {
            recyclerView.removeItemDecoration(it)
        }
        recyclerView.addItemDecoration(itemDecoration())
    }

    /**
     * Returns the layout manager's count, which includes the tablet extra, not the requested
     * realSpanCount.
     */
    fun getSpanCount(): Int {
        return layoutManager.spanCount
    }

    /**
     * Replaces the tracked decoration, so at most one decoration added through this view is active
     * at a time.
     */
    fun addItemDecoration(itemDecoration: ItemDecoration) {
        this.itemDecoration?.let {
            recyclerView.removeItemDecoration(it)
        }

        this.itemDecoration = itemDecoration
        recyclerView.addItemDecoration(itemDecoration)
    }

    /**
     * Builds the built-in spacing decoration and records it as the current one; offsets are read
     * at layout time from realSpanCount and the live span count.
     */
    private fun itemDecoration(): ItemDecoration {
        val decoration = object: ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)

                val context = view.context

                // With one requested column, a single span gets 32 on both sides. With more spans,
                // as on tablets where 1 becomes 2, the outer columns get 32 on their outer edge
                // and 16 inside.
                if (realSpanCount == 1) {
                    when {
                        getSpanCount() == 1 -> {
                            outRect.top = 16.toDp(context).toInt()
                            outRect.bottom = 16.toDp(context).toInt()
                            outRect.left = 32.toDp(context).toInt()
                            outRect.right = 32.toDp(context).toInt()
                        }
                        // The column is taken as the adapter position modulo the span count, which
                        // assumes each item fills exactly one span.
                        parent.getChildAdapterPosition(view) % getSpanCount() == 0 -> {
                            outRect.top = 16.toDp(context).toInt()
                            outRect.bottom = 16.toDp(context).toInt()
                            outRect.left = 32.toDp(context).toInt()
                            outRect.right = 16.toDp(context).toInt()
                        }
                        parent.getChildAdapterPosition(view) % getSpanCount() == getSpanCount() - 1 -> {
                            outRect.top = 16.toDp(context).toInt()
                            outRect.bottom = 16.toDp(context).toInt()
                            outRect.left = 16.toDp(context).toInt()
                            outRect.right = 32.toDp(context).toInt()
                        }
                        else -> {
                            outRect.top = 16.toDp(context).toInt()
                            outRect.bottom = 16.toDp(context).toInt()
                            outRect.left = 24.toDp(context).toInt()
                            outRect.right = 24.toDp(context).toInt()
                        }
                    }
                }
                else {
                    // With several requested columns, outer edges get 16, the inner edges of outer
                    // columns get 4, and middle columns get 10 on each side; span 3 gives a gap of
                    // 14 between neighbouring columns, and span 2 gives 8.
                    when {
                        parent.getChildAdapterPosition(view) % getSpanCount() == 0 -> {
                            outRect.top = 16.toDp(context).toInt()
                            outRect.bottom = 16.toDp(context).toInt()
                            outRect.left = 16.toDp(context).toInt()
                            outRect.right = 4.toDp(context).toInt()
                        }
                        parent.getChildAdapterPosition(view) % getSpanCount() == getSpanCount() - 1 -> {
                            outRect.top = 16.toDp(context).toInt()
                            outRect.bottom = 16.toDp(context).toInt()
                            outRect.left = 4.toDp(context).toInt()
                            outRect.right = 16.toDp(context).toInt()
                        }
                        else -> {
                            outRect.top = 16.toDp(context).toInt()
                            outRect.bottom = 16.toDp(context).toInt()
                            outRect.left = 10.toDp(context).toInt()
                            outRect.right = 10.toDp(context).toInt()
                        }
                    }
                }
            }
        }
        itemDecoration = decoration

        return decoration
    }

    /**
     * Use snap features.
     *
     * ko 스냅기능을 사용합니다.
     * */
    fun enableSnap() {
        pagerSnapHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Disable snap features.
     *
     * ko 스냅기능을 해제합니다.
     * */
    fun disableSnap() {
        // Passing null detaches the helper from the RecyclerView it was attached to.
        pagerSnapHelper.attachToRecyclerView(null)
    }

    /**
     * After saved state is restored, submit reloads the list from the first page.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        super.dispatchRestoreInstanceState(container)
        container?: return
        submit()
    }
}
