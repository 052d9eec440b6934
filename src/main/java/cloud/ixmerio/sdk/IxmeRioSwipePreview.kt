/*
 * Inflates a layout holding a ViewPager2 with three pages, keeps the middle page current, and
 * treats a swipe onto the first page as a dismissal that releases playback and hides the view. The
 * public setters write into MutableLiveData fields, and the adapter gets read-only views of them,
 * plus the shared AtomicReference, through an anonymous property object, so settings reach the
 * pages by observation. start makes the view visible and pushes a triple of DRM license URL, video
 * URL and token. release pulses releaseLiveData and clears that triple. useCloseButton waits for a
 * layout pass before applying its setting.
 */
package cloud.ixmerio.sdk

import sk.com.talsavia.R

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import cloud.ixmerio.sdk.common.extension.toDp
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

@Keep
class IxmeRioSwipePreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Shared with the adapter through the property object's preview getter; getPreview only reads
     * it.
     */
    internal val _preview = AtomicReference<IxmeRioPreview?>()


    internal val lifecycleOwnerLiveData: MutableLiveData<LifecycleOwner?> = MutableLiveData()
    /**
     * The elements are, in order, the DRM license URL, the video URL and the DRM token, as start
     * builds them; release sets all three to null.
     */
    internal val startLiveData: MutableLiveData<Triple<String?, String?, String?>?> = MutableLiveData()
    /**
     * Used as a pulse: release sets true and then null right away.
     */
    internal val releaseLiveData: MutableLiveData<Boolean?> = MutableLiveData()
    internal val onCampaignListenerLiveData: MutableLiveData<IxmeRioPreview.OnCampaignListener?> = MutableLiveData()
    internal val onBrandListenerLiveData: MutableLiveData<IxmeRioPreview.OnBrandListener?> = MutableLiveData()
    internal val onInitializeListenerLiveData: MutableLiveData<IxmeRioPreview.OnInitializeListener?> = MutableLiveData()
    internal val onCloseListenerLiveData: MutableLiveData<IxmeRioPreview.OnCloseListener?> = MutableLiveData()
    internal val onRenderedFirstFrameListenerLiveData: MutableLiveData<IxmeRioPreview.OnRenderedFirstFrameListener?> =
        MutableLiveData()
    internal val onClickListenerLiveData: MutableLiveData<OnClickListener?> = MutableLiveData()
    /**
     * Corner radius defaults to 25f; muted defaults to true and the close button to false until a
     * setter changes them.
     */
    internal val radiusLiveData: MutableLiveData<Float?> = MutableLiveData(25f)
    internal val isMutedLiveData: MutableLiveData<Boolean?> = MutableLiveData(true)
    internal val useCloseButtonLiveData: MutableLiveData<Boolean?> = MutableLiveData(false)

    private
    /**
     * With a non-null root, View.inflate attaches the layout to this view and returns the root, so
     * view is this layout; the lazy inflate runs on first access inside init.
     */
    val view: View by lazy {
        inflate(
            context,
            R.layout.view_preview_swipe_ixmerio,
            this
        )
    }

    private
    val pager: ViewPager2 by lazy {
        view.findViewById(R.id.viewPreviewSwipePreviewPager)
    }

    private
    /**
     * Each property getter reads the field on this view, so the adapter always sees these same
     * LiveData objects.
     */
    val adapter: IxmeRioSwipePreviewPager by lazy {
        IxmeRioSwipePreviewPager(
            object : IxmeRioSwipePreviewPagerProperty {
                override val pager: View
                    get() = this@IxmeRioSwipePreview.pager

                override val radiusLiveData: LiveData<Float?>
                    get() = this@IxmeRioSwipePreview.radiusLiveData

                override fun isMutedLiveData(): LiveData<Boolean?> {
                    return this@IxmeRioSwipePreview.isMutedLiveData
                }

                override val lifecycleOwnerLiveData: LiveData<LifecycleOwner?>
                    get() = this@IxmeRioSwipePreview.lifecycleOwnerLiveData

                override val onBrandListenerLiveData: LiveData<IxmeRioPreview.OnBrandListener?>
                    get() = this@IxmeRioSwipePreview.onBrandListenerLiveData

                override val onCampaignListenerLiveData: LiveData<IxmeRioPreview.OnCampaignListener?>
                    get() = this@IxmeRioSwipePreview.onCampaignListenerLiveData

                override val onCloseListenerLiveData: LiveData<IxmeRioPreview.OnCloseListener?>
                    get() = this@IxmeRioSwipePreview.onCloseListenerLiveData

                override val onInitializeListenerLiveData: LiveData<IxmeRioPreview.OnInitializeListener?>
                    get() = this@IxmeRioSwipePreview.onInitializeListenerLiveData

                override val onRenderedFirstFrameListenerLiveData: LiveData<IxmeRioPreview.OnRenderedFirstFrameListener?>
                    get() = this@IxmeRioSwipePreview.onRenderedFirstFrameListenerLiveData

                override val startLiveData: LiveData<Triple<String?, String?, String?>?>
                    get() = this@IxmeRioSwipePreview.startLiveData

                override val releaseLiveData: LiveData<Boolean?>
                    get() = this@IxmeRioSwipePreview.releaseLiveData

                override val parent: View
                    get() = this@IxmeRioSwipePreview

                override val onClickListenerLiveData: LiveData<OnClickListener?>
                    get() = this@IxmeRioSwipePreview.onClickListenerLiveData

                override val useCloseButtonLiveData: LiveData<Boolean?>
                    get() = this@IxmeRioSwipePreview.useCloseButtonLiveData

                override val preview: AtomicReference<IxmeRioPreview?>
                    get() = this@IxmeRioSwipePreview._preview

            }
        )
    }


    init {
        // canRestore is set while dragging and read in onPageSelected to decide whether to animate
        // back to the middle page.
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            val threshold = 0.5f
            var canRestore = true

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                when (position) {
                    0 -> {
                        // Between pages 0 and 1, positionOffset is how far the drag is toward page
                        // 1; 0.7 gives true and 0.3 gives false.
                        canRestore = positionOffset > 1 - threshold
                    }

                    1 -> {
                        // Between pages 1 and 2 the test is reversed: an offset of 0.3 still
                        // counts as near page 1, so canRestore is true.
                        canRestore = positionOffset < this.threshold
                    }

                    else -> {
                        return
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                when (position) {
                    0 -> {
                        // Landing on page 0 dismisses: release hides the view, then the pager
                        // jumps to page 1 without animation so the next start begins from the
                        // middle page.
                        release()
                        pager.setCurrentItem(1, false)
                    }

                    else -> {
                        // Any other selected page animates back to page 1 only if the last drag
                        // stayed within the threshold.
                        if (canRestore) {
                            pager.setCurrentItem(1, true)
                        }
                    }
                }
            }
        })
        pager.setPageTransformer { view, position ->
            val width = view.width.toFloat()
            val height = view.height.toFloat()
            when {
                // Pages more than one width off screen are hidden; the negated test is also true
                // for NaN.
                position < -1 || !(position <= 1) -> {
                    view.alpha = 0f
                }

                else -> {
                    // Scale shrinks with distance but not below 0.8. For position 0.1: scale 0.9,
                    // gap 0.05 × width, translationX gap ± 0.025 × height.
                    val scale = (0.8f).coerceAtLeast(1 - abs(position))
                    val gap = ((1 - scale) * width) / 2
                    view.apply {
                        translationX =
                            if (position < 0) gap - (height * (1 - scale) / 2 / 2) else gap + (height * (1 - scale) / 2 / 2)
                        scaleX = scale
                        scaleY = scale
                        // Maps scale 0.8..1 onto alpha 0.95..1; scale 0.9 gives 0.975.
                        alpha = 0.95f + (scale - 0.8f) / (1 - 0.8f) * (1 - 0.95f)
                    }
                }
            }
        }
        pager.adapter = adapter
        // The three Unit items only give the pager three pages; the jump to page 1 runs in the
        // commit callback, after the list is applied and page 1 exists.
        adapter.submitList(listOf(Unit, Unit, Unit)) {
            pager.setCurrentItem(1, false)
        }
    }

    fun getPreview(): IxmeRioPreview? {
        return _preview.get()
    }

    fun release() {
        // Setting null after true means an observer added later doesn't see a stale release; the
        // triple of nulls clears the last start request.
        releaseLiveData.value = true
        releaseLiveData.value = null
        startLiveData.value = Triple(null, null, null)
        this@IxmeRioSwipePreview.visibility = GONE
    }

    fun setLifecycleObserver(owner: LifecycleOwner) {
        lifecycleOwnerLiveData.value = owner
    }

    fun setMuted(mute: Boolean) {
        isMutedLiveData.value = mute
    }

    fun setOnBrandListener(listener: IxmeRioPreview.OnBrandListener) {
        onBrandListenerLiveData.value = listener
    }

    fun setOnCampaignListener(listener: IxmeRioPreview.OnCampaignListener) {
        onCampaignListenerLiveData.value = listener
    }

    fun setOnCloseListener(listener: IxmeRioPreview.OnCloseListener) {
        onCloseListenerLiveData.value = listener
    }

    fun setOnInitializeListener(listener: IxmeRioPreview.OnInitializeListener) {
        onInitializeListenerLiveData.value = listener
    }

    fun setOnPreviewClickListener(listener: OnClickListener) {
        onClickListenerLiveData.value = listener
    }

    fun setOnRenderedFirstFrameListener(listener: IxmeRioPreview.OnRenderedFirstFrameListener) {
        onRenderedFirstFrameListenerLiveData.value = listener
    }

    fun setRadius(radius: Float) {
        radiusLiveData.value = radius
    }


    /**
     * The drmToken default lets Java callers pass only the first two arguments.
     */
    @JvmOverloads
    fun start(drmLicenseUrl: String?, videoUrl: String?, drmToken: String? = null) {
        // Returns to the middle page and clears any earlier release before publishing the new
        // triple. As with every setter here, LiveData.setValue must run on the main thread.
        pager.setCurrentItem(1, false)
        this@IxmeRioSwipePreview.visibility = VISIBLE
        releaseLiveData.value = null
        startLiveData.setValue(
            Triple(
                drmLicenseUrl,
                videoUrl,
                drmToken
            )
        )
    }

    /**
     * Does nothing unless the context is a LifecycleOwner; the listener is added inside a
     * coroutine on its lifecycleScope.
     */
    fun useCloseButton(use: Boolean) {
        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            // Wait for a real layout pass; the close button is only enabled when the view is tall enough
            this@IxmeRioSwipePreview.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // A height under 10 px is taken as not laid out yet, and the listener stays
                    // registered for the next pass.
                    if (this@IxmeRioSwipePreview.height < 10) return
                    // A view shorter than 60.toDp(context) leaves useCloseButtonLiveData
                    // unchanged.
                    if (!(this@IxmeRioSwipePreview.height < 60.toDp(context))) {
                        useCloseButtonLiveData.value = use
                    }
                    // The listener is removed after the first pass that passes the height check,
                    // so it applies the setting only once.
                    this@IxmeRioSwipePreview.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }

    }


}
