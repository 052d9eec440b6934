/*
 * An abstract ConstraintLayout base for shortform video views that keeps display settings and UI
 * events in MutableLiveData fields and hands them read-only to an adapter through a private
 * listener class. The adapter and its items observe that state instead of being called directly.
 * Setters such as setRadius or setMuted only post values, while collection filters (collection id,
 * skus, brands, hashtags) are pushed straight into the adapter. The view model is built lazily
 * from the hosting context's lifecycle, so that context must be a LifecycleOwner before anything
 * reads the view model. Several event fields are set and then reset to null at once, so observers
 * active at that moment see the event and later ones see only null.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioManager
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioDataSaver
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioShortformServiceImpl
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Subclasses supply the ViewType, which reaches only the adapter listener, and hence the adapter,
 * as its type property.
 */
@Keep
abstract class IxmeRioShortformBaseTypeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    type: IxmeRioShortform.ViewType
) :
    ConstraintLayout(context, attrs, defStyleAttr), IxmeRioShortformSubmitListener, IxmeRioShortformPlayEnableListener, IxmeRioShortformScrollableListener {
    /**
     * Created on first access, not in the constructor. The context must be a LifecycleOwner;
     * otherwise the first access logs REQUIRED_COMPONENT_ACTIVITY and throws IxmeRioCommonError.
     */
    protected val viewModel: IxmeRioShortformViewModel by lazy {
        (context as? LifecycleOwner)?.lifecycle?.let {
            // Each view builds its own view model, bound to the host lifecycle and backed by a new
            // service instance.
            IxmeRioShortformViewModel(
                it,
                IxmeRioShortformServiceImpl()
            )
        } ?: IxmeRioCommonErrorData.REQUIRED_COMPONENT_ACTIVITY.let {
            Log.e("IxmeRioShortform", it.toString())
            throw IxmeRioCommonError(it)
        }
    }
    /**
     * The listener wraps this view, and each of its properties reads the view's field when it is
     * accessed rather than copying it.
     */
    protected val adapter = IxmeRioShortformAdapter(
        IxmeRioShortformAdapterListenerImpl(
            context,
            this,
            type
        )
    )

    /**
     * Stays null until setMaxCount; this class only stores it for subclasses to read.
     */
    protected var maxCount: Int? = null
    /**
     * Starts as an empty list, so observers get an empty list rather than null before any data
     * arrives.
     */
    protected val shortsCurrentListLiveData = MutableLiveData<List<IxmeRioShortformData>>(listOf())
    /**
     * A null radius means setRadius has not been called yet.
     */
    private val radiusLiveData = MutableLiveData<Float>(null)
    protected val playablePositionLiveData = MutableLiveData<List<Int>>(listOf())
    protected val visiblePositionLiveData = MutableLiveData<List<Int>>(listOf())
    private val visibleViewCountLiveData = MutableLiveData<Boolean>(true)
    private val visibleProductCountLiveData = MutableLiveData<Boolean>(true)
    private val visibleTitleLiveData = MutableLiveData<Boolean>(true)
    protected val visibleDescriptionLiveData = MutableLiveData<Boolean>(true)
    private val visibleBrandLiveData = MutableLiveData<Boolean>(true)
    protected val visibleBackButtonLiveData = MutableLiveData<Boolean>(false)
    /**
     * Grey card background applies until setCardBackgroundColor replaces it.
     */
    private val backgroundColorLiveData = MutableLiveData<Int>(Color.parseColor("#CBCBCB"))
    protected val isShuffleLiveData = MutableLiveData<Boolean>(false)
    protected val commentLiveData = MutableLiveData<String>("")
    private val shownCommentInputLiveData = MutableLiveData<Boolean>(null)
    protected val keyboardHeightLiveData = MutableLiveData<Int>(0)
    protected val commentInputHeightLiveData = MutableLiveData<Int>(0)
    private val playOnlyWifiLiveData = MutableLiveData<Boolean>(false)

    // Start muted when the SDK config asks for it or the media volume is already zero
    private val volumeMuteLiveData = MutableLiveData<Boolean>(
        (IxmeRioNetwork.shortsConfig?.sdk?.mutedWhenStart ?: false).let {
            if(it) it
            else {
                ((context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager))?.let { audioManager ->
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
                } ?: false
            }

        }
    )
    /**
     * These four event fields start null, meaning no event is pending.
     */
    protected val onBackPressedLiveData = MutableLiveData<Boolean>(null)
    private val configurationChangedLiveData = MutableLiveData<Boolean>(null)
    private val attachedToWindowLiveData = MutableLiveData<Boolean>(null)
    private val detachedToWindowLiveData = MutableLiveData<Boolean>(null)
    private val referrerLiveData = MutableLiveData<String>(null)
    /**
     * These are written only by the listener's callbacks below, each as a set-then-null pulse.
     */
    internal val enableSwipeDownLiveData = MutableLiveData<Boolean>(null)
    internal val showCommentInputLiveData = MutableLiveData<Boolean>(null)
    internal val focusCommentInputLiveData = MutableLiveData<Boolean>(null)
    internal val writeCommentLiveData = MutableLiveData<Boolean>(null)
    /**
     * No initial value and never reset, so it always holds the last identifier and product pair
     * that was reported.
     */
    internal val productDataLiveData = MutableLiveData<Pair<IxmeRioShortformIdentifier, IxmeRioShortformProductData?>>()
    internal val bannerDataLiveData = MutableLiveData<Pair<IxmeRioShortformIdentifier, String?>>()
    /**
     * Null until setVideoInitializedListener is called; while it is null, video initialization
     * events are dropped.
     */
    private var videoInitializedListener: ((data: IxmeRioShortformData) -> Unit)? = null

    /**
     * Public and replaceable; only IxmeRioCommonError video errors are sent to whichever handler
     * is current.
     */
    var handler = IxmeRioShortformBaseTypeHandler()

    internal fun setVideoInitializedListener(videoInitializedListener: ((data: IxmeRioShortformData) -> Unit)){
        this.videoInitializedListener = videoInitializedListener
    }

    /**
     * The value is forwarded to the adapter on every assignment, including a repeat of the same
     * value or null.
     */
    var shortsCollectionId: String? = null
        set(value) {
            field = value

            adapter.setShortsCollectionId(field)
        }

    var skus: List<String>? = null
        set(value) {
            field = value

            adapter.setSkus(field)
        }

    /**
     * Readable from outside but written only through setBrands, which keeps this copy and the
     * adapter's in step.
     */
    var brand: List<String>? = null
        private set

    fun setBrands(brands: List<String>?) {
        this.brand = brands
        adapter.setBrand(brands)
    }

    var hashTags: List<String>? = null
        private set

    var tagSearchOperator: IxmeRioShortformTagSearchOperator? = null
        private set

    /**
     * From Java this also gives a one-argument overload that uses OR. Passing null explicitly
     * stores a null operator in both the view and the adapter.
     */
    @JvmOverloads
    fun setHashTags(hashTags: List<String>?, tagSearchOperator: IxmeRioShortformTagSearchOperator? = IxmeRioShortformTagSearchOperator.OR) {
        this.hashTags = hashTags
        this.adapter.setHashTags(hashTags)
        this.tagSearchOperator = tagSearchOperator
        this.adapter.setTagSearchOperator(tagSearchOperator)
    }

    /**
     * Empties only the visible and playable position lists; the adapter's items and the current
     * shorts list are left as they are.
     */
    fun clear(){
        visiblePositionLiveData.value = listOf()
        playablePositionLiveData.value = listOf()
    }
    /**
     * Reflects the adapter's item count, not maxCount.
     */
    val count get() = adapter.itemCount

    fun setMaxCount(maxCount: Int) {
        this.maxCount = maxCount
    }

    /**
     * Takes the last underscore-separated part of the enum name, so a name like FOO_BAR gives BAR.
     * A name without underscores is returned whole, and the result is null when the adapter has no
     * custom view type.
     */
    val viewTypeToString: String?
        get() = adapter.customViewType?.name?.split("_")?.last()
    val viewType get() = adapter.customViewType

    fun setRadius(radius: Float) {
        radiusLiveData.value = radius
    }

    fun setVisibleViewCount(visible: Boolean) {
        visibleViewCountLiveData.value = visible
    }

    fun setVisibleProductCount(visible: Boolean) {
        visibleProductCountLiveData.value = visible
    }

    fun setVisibleTitle(visible: Boolean) {
        visibleTitleLiveData.value = visible
    }

    fun setVisibleBrand(visible: Boolean) {
        visibleBrandLiveData.value = visible
    }

    fun setCardBackgroundColor(color: Int) {
        backgroundColorLiveData.value = color
    }

    // One-shot events: the value is reset to null right after it is delivered
    fun shownCommentInputLiveData(show: Boolean) {
        this.shownCommentInputLiveData.value = show
        this.shownCommentInputLiveData.value = null
    }

    fun setPlayOnlyWifi(playOnlyWifi: Boolean) {
        this.playOnlyWifiLiveData.value = playOnlyWifi
    }

    fun setMuted(mute: Boolean) {
        this.volumeMuteLiveData.value = mute
    }


    /**
     * Pulses true then null so observers react once per configuration change and never replay a
     * stale change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        this.configurationChangedLiveData.value = true
        this.configurationChangedLiveData.value = null
    }


    /**
     * These are plain public methods, not the framework overrides, so the window events reach
     * observers only when a caller invokes them.
     */
    fun onViewAttachedToWindow() {
        this.attachedToWindowLiveData.value = true
        this.attachedToWindowLiveData.value = null
    }

    fun onViewDetachedFromWindow() {
        this.detachedToWindowLiveData.value = true
        this.detachedToWindowLiveData.value = null
    }

    /**
     * Unlike the pulse events, the referrer is kept until it is replaced.
     */
    fun setReferrer(referrer: String?) {
        this.referrerLiveData.value = referrer
    }

    /**
     * Sets both the LiveData the adapter observes and the view model flag. Touching viewModel here
     * creates it on first use, or throws when the context is not a LifecycleOwner; the safe call
     * does not prevent that.
     */
    fun enableShuffle() {
        isShuffleLiveData.value=true
        viewModel?.shuffle = true
    }
    fun disableShuffle() {
        isShuffleLiveData.value=false
        viewModel?.shuffle = false
    }

    /**
     * Forwards to the view model with default timestamp, env and osType values; callers override
     * only what differs.
     */
    internal fun sendEventTrace(
        srn: String?,
        eventName: String?,
        eventType: String?,
        eventCategory: String?,
        timestamp: Long = System.currentTimeMillis(),
        env: String? = "SDK",
        osType: String? = "a",
        ixmerioSessionId: String? = null,
        referrer: String? = null,
        values: List<String?>? = null
    ){
        viewModel.sendEventTrace(
            srn,
            eventName,
            eventType,
            eventCategory,
            timestamp,
            env,
            osType,
            ixmerioSessionId,
            referrer,
            values
        )
    }

    /**
     * The normal view hierarchy state is saved first, then IxmeRioDataSaver writes its own entries
     * into the same container; restore below runs in the same order.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        super.dispatchSaveInstanceState(container)
        IxmeRioDataSaver.dispatchSaveInstanceState(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        super.dispatchRestoreInstanceState(container)
        IxmeRioDataSaver.dispatchRestoreInstanceState(container)
    }

    /**
     * Adapts this view to IxmeRioShortformAdapterListener so the adapter sees read-only LiveData
     * and callbacks instead of the view's mutable fields.
     */
    private class IxmeRioShortformAdapterListenerImpl(
        private val context: Context,
        private val view: IxmeRioShortformBaseTypeView,
        override val type: IxmeRioShortform.ViewType
    ) : IxmeRioShortformAdapterListener {
        /**
         * A new Glide lookup runs on each access, tied to this view, so requests follow the view's
         * lifecycle.
         */
        override val requestManager: RequestManager
            get() = Glide.with(view)
        /**
         * An unchecked cast: a context that is not a LifecycleOwner fails here with
         * ClassCastException, without the logged SDK error that the viewModel path gives.
         */
        override val owner: LifecycleOwner
            get() = context as LifecycleOwner
        override val shortsCurrentListLiveData: LiveData<List<IxmeRioShortformData>>
            get() = view.shortsCurrentListLiveData
        override val radiusLiveData: LiveData<Float>
            get() = view.radiusLiveData
        override val visiblePositionLiveData: LiveData<List<Int>>
            get() = view.visiblePositionLiveData
        override val playablePositionLiveData: LiveData<List<Int>>
            get() = view.playablePositionLiveData
        override val visibleViewCountLiveData: LiveData<Boolean>
            get() = view.visibleViewCountLiveData
        override val visibleProductCountLiveData: LiveData<Boolean>
            get() = view.visibleProductCountLiveData
        override val visibleTitleLiveData: LiveData<Boolean>
            get() = view.visibleTitleLiveData
        override val visibleBrandLiveData: LiveData<Boolean>
            get() = view.visibleBrandLiveData
        override val visibleDescriptionLiveData: LiveData<Boolean>
            get() = view.visibleDescriptionLiveData
        override val visibleBackButtonLiveData: LiveData<Boolean>
            get() = view.visibleBackButtonLiveData
        override val backgroundColorLiveData: LiveData<Int>
            get() = view.backgroundColorLiveData
        override val shownCommentInputLiveData: LiveData<Boolean>
            get() = view.shownCommentInputLiveData
        /**
         * Reading this property triggers the lazy view model creation, with the same
         * LifecycleOwner requirement.
         */
        override val shortsCurrentIdLiveData: LiveData<String?>
            get() = view.viewModel.currentIdLiveData
        override val commentLiveData: LiveData<String>
            get() = view.commentLiveData
        /**
         * Each callback below turns a boolean into a one-shot pulse on the matching view field, so
         * the view's observers see each call once.
         */
        override val writeCommentListener: ((enable: Boolean) -> Unit)
            get() = {
                view.writeCommentLiveData.value = it
                view.writeCommentLiveData.value = null
            }
        override val showCommentInputListener: ((enable: Boolean) -> Unit)
            get() = {
                view.showCommentInputLiveData.value = it
                view.showCommentInputLiveData.value = null
            }
        override val focusCommentInputListener: ((focus: Boolean) -> Unit)
            get() = {
                view.focusCommentInputLiveData.value = it
                view.focusCommentInputLiveData.value = null
            }

        override val keyboardHeightLiveData: LiveData<Int>
            get() = view.keyboardHeightLiveData
        override val commentInputHeightLiveData: LiveData<Int>
            get() = view.commentInputHeightLiveData
        override val playOnlyWifiLiveData: LiveData<Boolean>
            get() = view.playOnlyWifiLiveData
        override val volumeMuteLiveData: LiveData<Boolean>
            get() = view.volumeMuteLiveData
        /**
         * A null item is ignored. Otherwise the click is sent to the native handler as JSON, then
         * traced with the collection srn from initializeSuccess (null if initialization has not
         * succeeded) and the item's srn as the only value.
         */
        override val onClickListener: (data: IxmeRioShortformData?, position: Int, ixmerioSessionId: String) -> Unit
            get() = { it, i, ixmerioSessionId ->
                if (it != null) {
                    IxmeRioShortform.handler.onEvent(
                        context, "COLLECTION_CLICK_ITEM",
                        IxmeRioShortformMessageShortsInNative(it, i).toJson()
                    )


                    view.viewModel.sendEventTrace(
                        view.viewModel.initializeSuccess.value?.srn,
                        "COLLECTION_CLICK_ITEM",
                        "UI",
                        "COLLECTION",
                        values = listOf(it.srn),
                        ixmerioSessionId = ixmerioSessionId
                    )
                }

            }
        /**
         * The pass-throughs below expose the view's event fields unchanged; values are produced
         * only by the view's own methods.
         */
        override val onBackPressedLiveData: LiveData<Boolean>
            get() = view.onBackPressedLiveData
        override val configurationChangedLiveData: LiveData<Boolean>
            get() = view.configurationChangedLiveData
        override val attachedToWindowLiveData: LiveData<Boolean>
            get() = view.attachedToWindowLiveData
        override val detachedToWindowLiveData: LiveData<Boolean>
            get() = view.detachedToWindowLiveData
        override val referrerLiveData: LiveData<String>
            get() = view.referrerLiveData

        override val enableSwipeDownListener: ((enable: Boolean) -> Unit)
            get() = {
                view.enableSwipeDownLiveData.value = it
                view.enableSwipeDownLiveData.value = null
            }

        /**
         * Product and banner callbacks, unlike the pulses, leave the last pair in place for later
         * observers.
         */
        override val productDataListener: ((identifier: IxmeRioShortformIdentifier, data: IxmeRioShortformProductData?) -> Unit)
            get() = { identifier, data ->
                view.productDataLiveData.value = identifier to data
            }
        override val bannerDataListener: ((identifier: IxmeRioShortformIdentifier, text: String?) -> Unit)
            get() = { identifier, data ->
                view.bannerDataLiveData.value = identifier to data
            }
        override val isShuffleLiveData: LiveData<Boolean>
            get() = view.isShuffleLiveData
        /**
         * Only IxmeRioCommonError reaches the handler. Any other throwable is only logged.
         */
        override val videoErrorListener: ((t: Throwable) -> Unit)
            get() = {
                if(it is IxmeRioCommonError){
                    view.handler.onError(context, it)
                }else {
                    errorIxmeRioLog(it.toString())
                }
            }
        /**
         * The view's listener is looked up when the event fires, so one set after the adapter was
         * created still receives it; with none set the event is dropped.
         */
        override val videoInitializedListener: ((IxmeRioShortformData) -> Unit)
            get() = {
                view.videoInitializedListener?.invoke(it)
            }
    }
}
