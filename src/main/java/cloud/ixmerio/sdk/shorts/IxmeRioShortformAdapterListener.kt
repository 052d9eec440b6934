/*
 * Declares only read-only properties. The adapter can observe each LiveData, but LiveData's setter
 * is not public, so it hands user actions and results back only through the function-typed fields,
 * which the view implements.
 */
package cloud.ixmerio.sdk.shorts

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import com.bumptech.glide.RequestManager

/**
 * What a list view hands its adapter: the view's settings and state as LiveData, and callbacks
 * back into the view.
 */
internal interface IxmeRioShortformAdapterListener {
    val type: IxmeRioShortform.ViewType
    val requestManager: RequestManager
    val owner: LifecycleOwner
    val shortsCurrentListLiveData: LiveData<List<IxmeRioShortformData>>
    val radiusLiveData: LiveData<Float>
    /**
     * Keeps two separate position lists: the items that are visible and the items that may play
     * video.
     */
    val visiblePositionLiveData: LiveData<List<Int>>
    val playablePositionLiveData: LiveData<List<Int>>
    /**
     * The boolean settings arrive as LiveData, so the adapter sees changes made after it was
     * created.
     */
    val visibleViewCountLiveData: LiveData<Boolean>
    val visibleProductCountLiveData: LiveData<Boolean>
    val visibleTitleLiveData: LiveData<Boolean>
    val visibleBrandLiveData: LiveData<Boolean>
    val visibleDescriptionLiveData: LiveData<Boolean>
    val visibleBackButtonLiveData: LiveData<Boolean>
    val backgroundColorLiveData: LiveData<Int>
    val shownCommentInputLiveData: LiveData<Boolean>
    val shortsCurrentIdLiveData: LiveData<String?>
    val commentLiveData: LiveData<String>
    val writeCommentListener: (enable: Boolean) -> Unit
    val showCommentInputListener: (enable: Boolean) -> Unit
    val focusCommentInputListener: (focus: Boolean) -> Unit
    val keyboardHeightLiveData: LiveData<Int>
    val commentInputHeightLiveData: LiveData<Int>
    val playOnlyWifiLiveData: LiveData<Boolean>
    val volumeMuteLiveData: LiveData<Boolean>
    /**
     * Receives the tapped item, which may be null, along with its position and a session id
     * string.
     */
    val onClickListener: (data: IxmeRioShortformData?, position: Int, ixmerioSessionId: String) -> Unit
    val onBackPressedLiveData: LiveData<Boolean>
    val configurationChangedLiveData: LiveData<Boolean>
    val attachedToWindowLiveData: LiveData<Boolean>
    val detachedToWindowLiveData: LiveData<Boolean>
    val referrerLiveData: LiveData<String>
    val enableSwipeDownListener: (enable: Boolean) -> Unit
    /**
     * Both listeners carry the short's identifier, so the view knows which short a product or
     * banner value belongs to. The data and text may be null.
     */
    val productDataListener: (identifier: IxmeRioShortformIdentifier, data: IxmeRioShortformProductData?) -> Unit
    val bannerDataListener: (identifier: IxmeRioShortformIdentifier, text: String?) -> Unit
    val isShuffleLiveData: LiveData<Boolean>
    /**
     * videoInitializedListener receives the IxmeRioShortformData of the item whose video was
     * initialized, and videoErrorListener receives the raw Throwable.
     */
    val videoErrorListener: (t: Throwable) -> Unit
    val videoInitializedListener: (IxmeRioShortformData) -> Unit
}
