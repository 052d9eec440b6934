package cloud.ixmerio.sdk.shorts

import sk.com.talsavia.R
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import androidx.annotation.Keep
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlin.math.roundToInt

/**
 * A [IxmeRioShortformBaseTypeView] that shows shorts in a vertically paged list.
 *
 * It tracks the playable and visible positions while scrolling and loads more items
 * when the list is scrolled close to its start or end.
 */
@Keep
class IxmeRioShortformDetailTypeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : IxmeRioShortformBaseTypeView(context, attrs, defStyleAttr, IxmeRioShortform.ViewType.DETAIL_TYPE) {

    /**
     * A callback to be invoked when the end of the list is reached and more data needs to be fetched.
     * If not set, the SDK's default pagination logic will be used.
     */
    private var moreTask: (() -> Unit)? = null

    fun setMoreTask(moreTask: (() -> Unit)?) {
        this.moreTask = moreTask
    }

    internal var isVisibleBackButton: Boolean
        get() {
            return visibleBackButtonLiveData.value ?: false
        }
        set(value) {
            visibleBackButtonLiveData.value = value
        }

    private var positionAfterSubmit: Int? = null

    private val view by lazy {
        inflate(context, R.layout.view_short_form_detail_swipe_ixmerio, this)
    }

    private val recyclerView by lazy {
        view.findViewById<RecyclerView>(R.id.recyclerView)
    }

    private val emptyView by lazy {
        view.findViewById<View>(R.id.emptyView)
    }

    private val backButton by lazy {
        view.findViewById<View>(R.id.backButton)
    }

    override fun disablePlayVideos() {
        clear()
        // Without the listener, the playable and visible positions stop updating while playback is
        // disabled.
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        onViewDetachedFromWindow()
    }

    override fun enablePlayVideos() {
        clear()
        onViewAttachedToWindow()
        // Enabling causes no scroll event. Calling the listener once publishes the current
        // playable and visible positions right away.
        findPositionScrollListener.onScrolled(
            recyclerView,
            recyclerView.scrollX,
            recyclerView.scrollY
        )
        // Removing before adding keeps the listener from being registered twice when enable is
        // called repeatedly.
        recyclerView.removeOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(findPositionScrollListener)
    }

    /**
     * The session ID, also handed to the adapter when set.
     */
    var ixmerioSessionId: String? = null
        set(value) {
            // The adapter receives the new value before the field stores it.
            adapter.ixmerioSessionId = value
            field = value
        }

    // Extra layout space for the layout manager: the window height, or 3000 when not in an Activity
    private val space by lazy {
        val rect = if (context is Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.windowManager.currentWindowMetrics.bounds
            } else {
                val outPoint = DisplayMetrics()
                context.windowManager.defaultDisplay.getRealMetrics(outPoint)
                Rect(0, 0, outPoint.widthPixels, outPoint.heightPixels)
            }

        } else {
            Rect(
                0,
                0,
                3000,
                3000
            )
        }
        // Only the height is used, as extra layout space.
        rect.bottom
    }

    private val layoutManager = object : LinearLayoutManager(context) {
        override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
            // One window height of extra layout on each side keeps neighbouring pages laid out
            // before they scroll in.
            extraLayoutSpace[0] = space
            extraLayoutSpace[1] = space
        }
    }

    private val pagerSnapHelper = PagerSnapHelper()
    private val findPositionScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val scrollRange = recyclerView.computeVerticalScrollExtent()
                // The extent is 0 before the first layout. Returning here avoids dividing by zero.
                if (scrollRange == 0) {
                    return
                }
                // Each page is one extent high, so offset / extent gives the current page
                val scrollOffset = recyclerView.computeVerticalScrollOffset()
                // Each page is one extent high, so the page is offset / extent rounded to the
                // nearest page. For example, extent 1920 and offset 4000 give 2.08, which is page
                // 2. Past the halfway point of a page, the next page counts.
                val position = (scrollOffset.toDouble() / scrollRange).roundToInt()
                // The value is set only when the page changes, so observers are not notified on
                // every scrolled pixel.
                if (playablePositionLiveData.value != listOf(position)) {
                    playablePositionLiveData.value = listOf(position)
                }

                // With no children, both finders return RecyclerView.NO_POSITION, so the list
                // becomes [-1].
                val visiblePositions = (layoutManager.findFirstVisibleItemPosition()..layoutManager.findLastVisibleItemPosition()).toList()
                if (visiblePositionLiveData.value != visiblePositions) {
                    visiblePositionLiveData.value = visiblePositions
                }
            }
        }

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // Snapping stops each fling on one item, which the page calculation in the scroll listener
        // relies on.
        pagerSnapHelper.attachToRecyclerView(recyclerView)
        recyclerView.itemAnimator = null
        recyclerView.addOnScrollListener(findPositionScrollListener)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Paging stops once the adapter holds maxCount items. A null maxCount
                // means no limit.
                if ((maxCount ?: Int.MAX_VALUE) <= adapter.currentList.size) return
                // Load earlier items when close to the start of the list
                if (layoutManager.findFirstVisibleItemPosition() < 3) {
                    // Preceding items are requested only while the view model reports that there
                    // are any.
                    if (viewModel.hasPreviousInternal()) {
                        viewModel.previousInternal()
                    }
                }

                // Load more items when close to the end of the list
                if (adapter.currentList.size - layoutManager.findLastVisibleItemPosition() < 3) {
                    if (viewModel.hasMoreInternal()) {
                        viewModel.moreInternal()
                    } else {
                        // A caller's moreTask always wins, because its Unit result is never null.
                        // The internal pagination runs only when no moreTask is set.
                        moreTask?.invoke() ?: internalMoreTask()
                    }
                }
            }
        })
        // All list, error and loading observers need a LifecycleOwner context. Otherwise only an
        // error is logged and no list is ever shown.
        if (context is LifecycleOwner) {
            viewModel.list.observe(context) {
                // The list is cut to maxCount before it reaches both the shared LiveData and the
                // adapter.
                val temp = maxCount?.let { maxCount ->
                    it.take(maxCount)
                } ?: it
                shortsCurrentListLiveData.value = temp
                // This callback runs after the new list is committed, so currentList already
                // reflects it.
                adapter.submitList(
                    temp
                ) {
                    emptyView.visibility = if (adapter.currentList.isNotEmpty()) {
                        View.INVISIBLE
                    } else {
                        View.VISIBLE
                    }
                    // The back button appears only when it is enabled and there is nothing to
                    // show.
                    backButton.visibility = if (isVisibleBackButton && adapter.currentList.isEmpty()) {
                        View.VISIBLE
                    } else {
                        View.INVISIBLE
                    }
                    // The pending position is applied once and then cleared, so later submits do
                    // not jump back to it.
                    positionAfterSubmit?.let {
                        layoutManager.scrollToPositionWithOffset(it, 0)
                        positionAfterSubmit = null
                    }


                }
            }
            viewModel.error.observe(context) {
                if (it is IxmeRioCommonError) {
                    handler.onError(context, it)
                } else {
                    errorIxmeRioLog(it.toString())
                }
            }
            viewModel.loading.observe(context) {
                if (it) {
                    handler.showLoading(context)
                } else {
                    handler.hideLoading()
                }

            }
        } else Log.e(
            "IxmeRioShortform", IxmeRioCommonErrorData.REQUIRED_COMPONENT_ACTIVITY.toString()
        )
        backButton.setOnClickListener {
            IxmeRioShortform.close()
        }
    }

    /**
     * Returns the current list of shorts items.
     */
    fun getShortsList(): List<IxmeRioShortformData> = viewModel.list.value ?: listOf()


    /**
     * The scroll is deferred until the next list submit completes.
     */
    fun scrollPositionAfterSubmit(position: Int) {
        positionAfterSubmit = position
    }

    fun submit(
        itemIds: List<String>? = null,
        collectionId: String?
    ) {
        viewModel.shorts(itemIds, collectionId)
    }

    internal fun submit(
        data: IxmeRioShortformRequiredLandingData? = null
    ) {
        // A null value sends no request.
        if (data == null) return
        viewModel.shorts(
            keyword = data.shortsId,
            shortsCollectionId = data.shortsCollectionId,
            count = IxmeRioNetwork.shortsConfig?.sdk?.detailApiInitializeCount ?: 3,
            detailInfo = true,
            detailEnabled = null,
            hashTags = data.tags,
            tagSearchOperator = data.tagSearchOperator,
            brands = data.brands,
            skus = data.skus
        )
    }

    fun setRelatedData(data: IxmeRioShortformRelatedData?) {
        viewModel.relatedData = data
    }



    override fun scrollToTop(smooth: Boolean) {
        if (smooth) {
            recyclerView.smoothScrollToPosition(0)
        } else {
            layoutManager.scrollToPositionWithOffset(0, 0)
        }
    }
    override fun submit() {
        // Existing state is cleared before the new request is made.
        clear()
        viewModel.shorts(
            shortsCollectionId = shortsCollectionId,
            count = IxmeRioNetwork.shortsConfig?.sdk?.detailApiInitializeCount ?: 3,
            detailInfo = true,
            detailEnabled = null,
            hashTags = this.hashTags,
            tagSearchOperator = tagSearchOperator,
            brands = brand,
            skus = skus
        )
    }


    fun seekToStarted(startPositionMs: Long) {
        adapter.startPositionMs = startPositionMs
    }

    /**
     * Posts a comment to [commentLiveData].
     * @param comment The text of the comment.
     */
    internal fun sendComment(comment: String) {
        commentLiveData.value = comment
    }

    internal fun setCommentInputHeight(height: Int) {
        commentInputHeightLiveData.value = height
    }

    internal fun setKeyboardHeight(height: Int) {
        keyboardHeightLiveData.value = height
    }


    internal fun setSwipeEnable(boolean: Boolean) {
        // Suppressing layout also blocks scrolling, so passing false disables swiping.
        recyclerView.suppressLayout(!boolean)
    }

    /**
     * Whether the view model reports more shorts items to load.
     */
    val hasMore: Boolean
        get() = viewModel.hasMore

    /**
     * Returns the first playable position, or 0 if there is none.
     */
    fun getCurrentIndex(): Int {
        // 0 is returned before any scroll has been tracked.
        return playablePositionLiveData.value?.firstOrNull() ?: 0
    }

    fun getReference(): String? = viewModel.reference

    val initializeSuccessLiveData: LiveData<IxmeRioShortformCollectionResponse> get() = viewModel.initializeSuccess

    val initializeErrorLiveData: LiveData<Boolean> get() = viewModel.initializeError

    /**
     * Fetches more shorts items for the given tags. Does nothing if [tags] is null.
     * @param tags A list of hash tags.
     * @param appendDirectionOnTop Passed on to the view model.
     * @param finallyCallback Passed on to the view model.
     */
    fun more(
        tags: List<String>? = null,
        appendDirectionOnTop: Boolean = false,
        finallyCallback: () -> Unit
    ) {
        // Null tags return early after finallyCallback, so the caller's paging lock is released.
        viewModel.more(tags ?: return finallyCallback(), appendDirectionOnTop, finallyCallback)
    }

    internal fun internalMoreTask() {
        viewModel.more(
            count = IxmeRioNetwork.shortsConfig?.sdk?.detailApiPaginationCount ?: 10
        )
    }

    fun onBackPressed() {
        onBackPressedLiveData.value = true
    }


}
