/*
 * Shows a horizontally scrolling row of short-form items in a RecyclerView with an empty view,
 * built on the base type view's adapter and viewModel. submit() asks the viewModel for the first
 * page, and viewModel.list is observed, truncated to maxCount and handed to the adapter. A scroll
 * listener turns the visible range into playable and visible positions published through live
 * data, and a second listener requests further pages near the end. Snapping, item spacing and
 * per-key saving of layout manager state in IxmeRioShortform.restoredHolderMap are optional
 * extras. The observers are registered only when the context is a LifecycleOwner.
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
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.shorts.IxmeRioShortform.PlayableType
import cloud.ixmerio.sdk.shorts.IxmeRioShortform.ViewType
import com.google.gson.Gson
import kotlin.math.abs

@Keep
class IxmeRioShortformHorizontalTypeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyle : Int = 0
) : IxmeRioShortformBaseTypeView(context, attrs, defStyle, ViewType.HORIZONTAL_TYPE1) {

    /**
     * Inflated into this view on first access, which happens in init through recyclerView, so the
     * layout exists before any other member reads it.
     */
    private val view: View by lazy {
        View.inflate(context, R.layout.view_short_form_horizontal_swipe_ixmerio, this)
    }

    private val recyclerView : RecyclerView by lazy { view.findViewById<RecyclerView>(R.id.recyclerView) }
    private val emptyView : View by lazy { view.findViewById<View>(R.id.emptyView) }
    private val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

    /**
     * Set by enableSnap and read by the scroll listener: with PlayableType.CENTER, snapping makes
     * the first completely visible item the playable one.
     */
    private var isSnap = false

    /**
     * Holds the decoration currently on the list, so addItemDecoration can remove it before adding
     * a replacement.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    /**
     * Snaps the item whose decorated start lies nearest the start padding instead of the centre,
     * and limits a fling to half the visible width.
     */
    private val pagerSnapHelper = object : PagerSnapHelper() {

        private val snapContext = context
        private var helper: OrientationHelper? = null
        private var scroller: Scroller? = null
        private var maxScrollDistance = 0

        override fun attachToRecyclerView(recyclerView: RecyclerView?) {
            // A Scroller exists only while attached, so after detaching calculateScrollDistance
            // yields zero distances.
            scroller = if (recyclerView != null) Scroller(
                snapContext,
                DecelerateInterpolator()
            ) else null
            super.attachToRecyclerView(recyclerView)
        }

        override fun calculateDistanceToFinalSnap(
            layoutManager: RecyclerView.LayoutManager,
            targetView: View
        ): IntArray {
            // Only the x slot is filled; y stays 0 because the list scrolls horizontally.
            val result: IntArray = IntArray(2)
            result[0] = distanceToStart(
                targetView,
                getHorizontalHelper(layoutManager))
            return result
        }

        override fun calculateScrollDistance(velocityX: Int, velocityY: Int): IntArray {
            val result = IntArray(2)
            // helper is created lazily by getHorizontalHelper, so until a snap view or final
            // distance has been computed the default fling distance is used.
            if (helper == null) {
                return super.calculateScrollDistance(velocityX, velocityY)
            }
            // Computed once and then cached, so it does not follow later size changes; for a start
            // padding of 0 and an end of 1080 px it is 540.
            if (maxScrollDistance == 0) {
                maxScrollDistance = (helper!!.endAfterPadding - helper!!.startAfterPadding) / 2
            }
            // Simulates a decelerating fling from 0, clamping x to ±maxScrollDistance and y to 0,
            // and the end point becomes the scroll distance.
            scroller?.fling(
                0,
                0,
                velocityX,
                velocityY,
                -maxScrollDistance,
                maxScrollDistance,
                0,
                0
            )
            result[0] = scroller?.finalX ?: 0
            result[1] = scroller?.finalY ?: 0
            return result
        }

        override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
            return findFirstView(layoutManager, getHorizontalHelper(layoutManager))
        }

        private fun distanceToStart(targetView: View, helper: OrientationHelper?): Int {
            // After the scroll the item's decorated start sits 16.toDp past the start padding; for
            // a decorated start of 300, padding 0 and 16.toDp of 32, the distance is 268.
            return (helper?.getDecoratedStart(targetView) ?: 0) - (helper?.startAfterPadding ?: 0) - 16.toDp(targetView.context).toInt()
        }

        // Caches the helper built for the first layout manager passed in and returns that same
        // helper for every later call.
        private fun getHorizontalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper? {
            if (helper == null) {
                helper = OrientationHelper.createHorizontalHelper(layoutManager)
            }
            return helper
        }

        private fun findFirstView(
            layoutManager: RecyclerView.LayoutManager?,
            helper: OrientationHelper?
        ): View? {
            if (layoutManager == null) return null
            val childCount = layoutManager.childCount
            if (childCount == 0) return null
            var closestChild: View? = null
            // Despite its name, this is the start edge after padding, and each child's decorated
            // start is measured against it.
            val center = helper?.startAfterPadding ?: 0
            var absClosest = Int.MAX_VALUE

            for (i in 0 until childCount) {
                // A missing child or helper ends the scan, and the closest child found so far is
                // returned.
                val child = layoutManager.getChildAt(i) ?: break
                val childCenter = helper?.getDecoratedStart(child) ?: break
                val absDistance = abs(childCenter - center)
                // keep the child whose start is closest to the start padding so far
                if (absDistance < absClosest) {
                    absClosest = absDistance
                    closestChild = child
                }
            }
            return closestChild
        }
    }

    /**
     * Works out which adapter positions may play after each scroll and publishes them;
     * enablePlayVideos also calls it directly.
     */
    private val findPositionScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // One position is chosen: the first completely visible item at the list start, for
            // FIRST, or for CENTER with snapping; otherwise the last completely visible item when
            // it is the final one; otherwise the midpoint of the first and last visible items,
            // e.g. 3 and 6 give 4.
            val position = if(
                layoutManager.findFirstCompletelyVisibleItemPosition() == 0 ||
                playableType == PlayableType.FIRST ||
                (playableType == PlayableType.CENTER && isSnap)
            ) {
                layoutManager.findFirstCompletelyVisibleItemPosition()
            } else if(
                layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1
            ) {
                layoutManager.findLastCompletelyVisibleItemPosition()
            }else{
                (layoutManager.findFirstVisibleItemPosition() + layoutManager.findLastVisibleItemPosition()) / 2
            }
            val positions = when(playableType) {
                // For ALL, every visible position is used, except that edge items which are mostly
                // off screen are swapped for the first or last completely visible item.
                PlayableType.ALL -> {
                    val firstVisibleItemPosition = run {
                        val view = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition())
                        // The first item stays when its left edge is no more than two thirds of
                        // its width off screen: with width 300 and x -150 it stays (-150 + 200 =
                        // 50), and with x -250 it does not.
                        if(view == null || view.x + (view.width * 2 / 3) >= 0) {
                            layoutManager.findFirstVisibleItemPosition()
                        }else{
                            layoutManager.findFirstCompletelyVisibleItemPosition()
                        }
                    }
                    val lastVisibleItemPosition = run{
                        val view = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition())
                        // The last item stays when at least a third of it is on screen: with list
                        // width 1080 and item width 300, x 900 gives 1000 and stays, while x 1000
                        // gives 1100 and falls back.
                        if(view == null || view.x + (view.width * 1 / 3) - recyclerView.width <= 0) {
                            layoutManager.findLastVisibleItemPosition()
                        }else{
                            layoutManager.findLastCompletelyVisibleItemPosition()
                        }
                    }
                    (firstVisibleItemPosition..lastVisibleItemPosition).toList()
                }
                else -> listOf(position)
            }
            // Assigning only on change keeps each scrolled pixel from re-notifying observers with
            // an equal list.
            if(playablePositionLiveData.value != positions) {
                playablePositionLiveData.value = positions
            }
            if(visiblePositionLiveData.value != positions) {
                visiblePositionLiveData.value = positions
            }
        }
    }

    /**
     * Made once per view instance and sent with every COLLECTION_SHOW trace from this view.
     */
    private val ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId()

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // With no animator, the full-range payload rebind done after each submitList is applied
        // without change animations.
        recyclerView.itemAnimator = null
        recyclerView.addOnScrollListener(findPositionScrollListener)
        // On each scroll state change, asks for the next page while fewer than maxCount items are
        // loaded and the last visible item is within 3 of the end; e.g. 20 items with the last
        // visible at 18 gives 2 and triggers more(), using the configured page count or 10.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // A null maxCount means no upper limit.
                val maxCount = maxCount ?: Int.MAX_VALUE
                if(maxCount > adapter.currentList.size) {
                    if (adapter.currentList.size - layoutManager.findLastVisibleItemPosition() < 3) {
                        viewModel.more(
                            IxmeRioNetwork.shortsConfig?.sdk?.listApiPaginationCount ?: 10,
                            true
                        )
                    }
                }
            }
        })
        recyclerView.addItemDecoration(itemDecoration())
        if(context is LifecycleOwner) {
            viewModel.list.observe(context) { shorts ->
                adapter.submitList(maxCount?.let { shorts.take(it) } ?: shorts) {
                    adapter.notifyItemRangeChanged(0, adapter.itemCount, "payload")
                    // The list is reset to its start only while moreSuccess holds no value, so
                    // once it has one, updates keep the current scroll position.
                    if(viewModel.moreSuccess.value == null) {
                        layoutManager.scrollToPositionWithOffset(0, 0)
                    }
                    // INVISIBLE rather than GONE keeps the empty view's layout space.
                    emptyView.visibility = if (adapter.currentList.isEmpty()) VISIBLE else INVISIBLE
                }
            }
            // Typed SDK errors go to the handler; any other value is only logged.
            viewModel.error.observe(context) { asis ->
                val error = asis as? IxmeRioCommonError
                if(error != null) {
                    handler.onError(context, error)
                }else{
                    errorIxmeRioLog(asis.toString())
                }
            }
            viewModel.loading.observe(context) { isShow ->
                if(isShow) {
                    handler.showLoading(context)
                }else{
                    handler.hideLoading()
                }
            }
            // The first page reports COLLECTION_SHOW to the host handler and sends a trace with
            // the view type, the received shorts ids and the query parameters, each serialised
            // with Gson.
            viewModel.initializeSuccess.observe(context) { response ->
                IxmeRioShortform.handler.onEvent(context, "COLLECTION_SHOW", IxmeRioShortformMessageTemplateInNative("HORIZONTAL").toJson())
                viewModel.sendEventTrace(
                    response.srn,
                    "COLLECTION_SHOW",
                    "VIEW",
                    "COLLECTION",
                    ixmerioSessionId = ixmerioSessionId,
                    values = listOf(
                        "HORIZONTAL",
                        viewTypeToString,
                        Gson().toJson(response.shortsList?.mapNotNull { it.shortsId }),
                        Gson().toJson(
                            IxmeRioShortformCollectionData(
                                shortsCollectionId = shortsCollectionId,
                                tags = hashTags,
                                tagSearchOperator = tagSearchOperator,
                                brands = brand,
                                skus = skus,
                                shuffle = viewModel.shuffle
                            )
                        )
                    )
                )
            }
            // A page loaded by more() sends the same event and trace as the first page, so every
            // page shown is reported.
            viewModel.moreSuccess.observe(context) { response ->
                IxmeRioShortform.handler.onEvent(context, "COLLECTION_SHOW", IxmeRioShortformMessageTemplateInNative("HORIZONTAL").toJson())
                viewModel.sendEventTrace(
                    response.srn,
                    "COLLECTION_SHOW",
                    "VIEW",
                    "COLLECTION",
                    ixmerioSessionId = ixmerioSessionId,
                    values = listOf(
                        "HORIZONTAL",
                        viewTypeToString,
                        Gson().toJson(response.shortsList?.mapNotNull { it.shortsId }),
                        Gson().toJson(
                            IxmeRioShortformCollectionData(
                                shortsCollectionId = shortsCollectionId,
                                tags = hashTags,
                                tagSearchOperator = tagSearchOperator,
                                brands = brand,
                                skus = skus,
                                shuffle = viewModel.shuffle
                            )
                        )
                    )
                )
            }
            // The same shared observer is added for every view, and a lifecycle registers an
            // observer it already has only once.
            context.lifecycle.addObserver(clearRestoredOnDestroy)
        }else{
            // Without a LifecycleOwner nothing is observed, so data requested later never reaches
            // the adapter and only this error is logged.
            Log.e("IxmeRioShortform", IxmeRioCommonErrorData.REQUIRED_COMPONENT_ACTIVITY.toString())
        }
    }

    /**
     * Defaults to FIRST, is changed through setPlayableType, and is read again on every scroll
     * callback.
     */
    private var playableType : PlayableType = PlayableType.FIRST

    private companion object {
        // One shared observer, so a host lifecycle holds a single registration however many
        // views are created.
        val clearRestoredOnDestroy = object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when(event) {
                    Lifecycle.Event.ON_DESTROY -> {
                        // Drops all saved layout manager states when the host is destroyed, so
                        // stale entries keyed by its scope do not remain.
                        IxmeRioShortform.clearRestoredHolder()
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Adds 16.toDp above and below every item, 16.toDp on the outer edges of the first and last
     * items and 4.toDp on inner sides, so neighbours are 8.toDp apart. A single item matches the
     * first case, so its right side gets 4.toDp.
     */
    private fun itemDecoration() : RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val itemCount = parent.adapter?.itemCount ?: 0
                when (parent.getChildAdapterPosition(view)) {
                    0 -> {
                        outRect.top = 16.toDp(view.context).toInt()
                        outRect.bottom = 16.toDp(view.context).toInt()
                        outRect.left = 16.toDp(view.context).toInt()
                        outRect.right = 4.toDp(view.context).toInt()
                    }

                    itemCount - 1 -> {
                        outRect.top = 16.toDp(view.context).toInt()
                        outRect.bottom = 16.toDp(view.context).toInt()
                        outRect.left = 4.toDp(view.context).toInt()
                        outRect.right = 16.toDp(view.context).toInt()
                    }

                    else -> {
                        outRect.top = 16.toDp(view.context).toInt()
                        outRect.bottom = 16.toDp(view.context).toInt()
                        outRect.left = 4.toDp(view.context).toInt()
                        outRect.right = 4.toDp(view.context).toInt()
                    }
                }
            }
        }.also {
            // Recorded so addItemDecoration can replace this default.
            itemDecoration = it
        }
    }
    /**
     * Replaces the current decoration instead of stacking another one.
     */
    fun addItemDecoration(decor : RecyclerView.ItemDecoration) {
        this.itemDecoration?.let {
            recyclerView.removeItemDecoration(it)
        }
        this.itemDecoration = decor
        recyclerView.addItemDecoration(decor)
    }

    override fun enablePlayVideos() {
        // Resets the base state, recomputes playable positions at once without waiting for a
        // scroll, then removes and re-adds the listener so it is registered exactly once; the
        // scroll offsets passed as dx and dy are not used by the listener.
        clear()
        onViewAttachedToWindow()
        findPositionScrollListener.onScrolled(recyclerView, recyclerView.scrollX, recyclerView.scrollY)
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(findPositionScrollListener)
    }

    override fun disablePlayVideos() {
        // The listener is removed, so scrolling no longer changes playable positions until
        // enablePlayVideos runs.
        clear()
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        onViewDetachedFromWindow()
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        super.setNestedScrollingEnabled(enabled)
        // Forwards the setting to the inner list, which does the actual scrolling.
        recyclerView.isNestedScrollingEnabled = enabled
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        super.dispatchRestoreInstanceState(container)
        // After the hierarchy restores its state, the data is fetched again with submit().
        if (container == null) return
        submit()
    }

    override fun submit() {
        // Nothing is requested until an access key is set; otherwise the state is cleared and the
        // first page is asked for, using the configured initial count or 10.
        if(IxmeRioCommon.accessKey != null) {
            clear()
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
    
    override fun scrollToTop(smooth: Boolean) {
        if(smooth) {
            // The smooth path animates through the items, while the other jumps straight to the
            // start with no offset.
            recyclerView.smoothScrollToPosition(0)
        }else{
            layoutManager.scrollToPositionWithOffset(0, 0)
        }
    }
    fun setPlayableType(type : PlayableType) {
        this.playableType = type
    }
    fun enableSnap() {
        // isSnap is set together with attaching, so the CENTER rule in the scroll listener matches
        // the snapping state.
        isSnap = true
        pagerSnapHelper.attachToRecyclerView(recyclerView)
    }
    fun disableSnap() {
        isSnap = false
        pagerSnapHelper.attachToRecyclerView(null)
    }
    /**
     * Loads an already fetched response for the given query through the viewModel, with no new
     * request from this view.
     */
    fun submit(data: IxmeRioShortformCollectionData, response: IxmeRioShortformCollectionResponse) {
        viewModel.shorts(data, response)
    }

    fun onBindViewHolder(data : Any) {
        // The key joins the host's lifecycleScope string with data, matching onViewRecycled; the
        // context must be a LifecycleOwner or the cast throws, and a missing entry passes null.
        layoutManager.onRestoreInstanceState(IxmeRioShortform.restoredHolderMap["${(context as LifecycleOwner).lifecycleScope}${data}"] as Parcelable?)
    }
    fun onViewRecycled(data : Any) {
        // Saves the horizontal scroll state when a parent list recycles this view, so
        // onBindViewHolder with equal data can restore it.
        IxmeRioShortform.restoredHolderMap["${(context as LifecycleOwner).lifecycleScope}${data}"] = layoutManager.onSaveInstanceState()
    }

    fun setViewType(type: IxmeRioShortform.CardViewType) {
        // Each card type maps to the horizontal view type with the same number, which the adapter
        // then uses.
        when(type) {
            IxmeRioShortform.CardViewType.CARD_TYPE0-> {
                adapter.customViewType = ViewType.HORIZONTAL_TYPE0
            }
            IxmeRioShortform.CardViewType.CARD_TYPE1-> {
                adapter.customViewType = ViewType.HORIZONTAL_TYPE1
            }
            IxmeRioShortform.CardViewType.CARD_TYPE2 -> {
                adapter.customViewType = ViewType.HORIZONTAL_TYPE2
            }
        }
    }
}
