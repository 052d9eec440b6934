/*
 * Holds the settings a caller supplies for a shortform preview. The identifying and filtering
 * values are taken by the constructor, and the display options live in public mutable fields. Java
 * code can read those fields directly or set them through the matching setter methods. A null
 * display field means the option was not set, and only isMuted and useCustomAction have concrete
 * defaults. The display options are declared in the class body, so equals, hashCode and copy
 * ignore them, and a copy starts with them back at their defaults.
 */
package cloud.ixmerio.sdk.shorts

import android.view.View
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator

/**
 * Every constructor argument is passed unchanged to IxmeRioShortformRelatedData.
 */
data class IxmeRioShortformPreviewData (
    private val _shortsId: String? = null,
    private val _productId: String? = null,
    private val _customerProductId: String? = null,
    private val _name: String? = null,
    private val _skus: List<String>? = null,
    private val _url: String? = null,
    private val _tags: List<String>? = null,
    private val _tagSearchOperator: IxmeRioShortformTagSearchOperator? = null,
    private val _brands: List<String>? = null,
    private val _shuffle: Boolean = false,
    private val _referrer: String? = null
) : IxmeRioShortformRelatedData(
    _shortsId,
    _productId,
    _customerProductId,
    _name,
    _skus,
    _url,
    _tags,
    _tagSearchOperator,
    _brands,
    _shuffle,
    _referrer
) {
    @JvmField var height : Int? = null
    @JvmField var width : Int? = null
    @JvmField var marginTop : Int? = null
    @JvmField var marginBottom : Int? = null
    @JvmField var marginLeft : Int? = null
    @JvmField var marginRight : Int? = null
    @JvmField var radius : Float? = null
    @JvmField var canTransition : Boolean? = null
    @JvmField var isAutoClosed: Boolean? = null
    @JvmField var canVibrated : Boolean? = null
    @JvmField var useCloseButton : Boolean? = null
    @JvmField var onClickListener : View.OnClickListener? = null
    @JvmField var position : IxmeRioPreviewPositionConfig? = null
    @JvmField var enabledSwipeOut : Boolean? = null
    /**
     * Non-null unlike the options above: this reads true until setMuted(false) is called.
     */
    @JvmField var isMuted : Boolean = true
    @JvmField var useCustomAction : Boolean = false
    /**
     * Nullable like most options here; null means no count was given.
     */
    @JvmField var maxCount: Int? = null

    /**
     * These setters take non-null values, so an option set through them cannot be cleared back to
     * null this way; assigning the public field can. setOnClickListener is the only one that
     * accepts null.
     */
    fun setHeight(height: Int) {
        this.height = height
    }

    fun setWidth(width: Int) {
        this.width = width
    }

    fun setMarginTop(marginTop: Int) {
        this.marginTop = marginTop
    }

    fun setMarginBottom(marginBottom: Int) {
        this.marginBottom = marginBottom
    }

    fun setMarginLeft(marginLeft: Int) {
        this.marginLeft = marginLeft
    }

    fun setMarginRight(marginRight: Int) {
        this.marginRight = marginRight
    }

    fun setRadius(radius: Float) {
        this.radius = radius
    }

    fun setCanTransition(canTransition: Boolean) {
        this.canTransition = canTransition
    }

    fun setIsAutoClosed(isAutoClosed: Boolean) {
        this.isAutoClosed = isAutoClosed
    }

    fun setCanVibrated(canVibrated: Boolean) {
        this.canVibrated = canVibrated
    }

    fun setUseCloseButton(useCloseButton: Boolean) {
        this.useCloseButton = useCloseButton
    }

    fun setOnClickListener(onClickListener: View.OnClickListener?) {
        this.onClickListener = onClickListener
    }

    fun setPosition(position: IxmeRioPreviewPositionConfig) {
        this.position = position
    }

    fun setEnabledSwipeOut(enabledSwipeOut: Boolean) {
        this.enabledSwipeOut = enabledSwipeOut
    }

    /**
     * The setter name drops the is prefix, unlike setIsAutoClosed, but it still writes the isMuted
     * field.
     */
    fun setMuted(isMuted: Boolean) {
        this.isMuted = isMuted
    }

    fun setUseCustomAction(useCustomAction: Boolean) {
        this.useCustomAction = useCustomAction
    }

    /**
     * Any Int is stored as given, including zero or negative values; no range is checked here.
     */
    fun setMaxCount(maxCount: Int) {
        this.maxCount = maxCount
    }
}
