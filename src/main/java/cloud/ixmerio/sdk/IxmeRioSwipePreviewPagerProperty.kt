package cloud.ixmerio.sdk

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import java.util.concurrent.atomic.AtomicReference

/** What the swipe preview shares with its pager's view holders. */
interface IxmeRioSwipePreviewPagerProperty {
    val pager: View
    val parent: View
    val preview: AtomicReference<IxmeRioPreview?>
    val radiusLiveData: LiveData<Float?>
    fun isMutedLiveData(): LiveData<Boolean?>
    val lifecycleOwnerLiveData: LiveData<LifecycleOwner?>
    val useCloseButtonLiveData: LiveData<Boolean?>
    val onBrandListenerLiveData: LiveData<IxmeRioPreview.OnBrandListener?>
    val onCampaignListenerLiveData: LiveData<IxmeRioPreview.OnCampaignListener?>
    val onCloseListenerLiveData: LiveData<IxmeRioPreview.OnCloseListener?>
    val onInitializeListenerLiveData: LiveData<IxmeRioPreview.OnInitializeListener?>
    val onRenderedFirstFrameListenerLiveData: LiveData<IxmeRioPreview.OnRenderedFirstFrameListener?>
    val startLiveData: LiveData<Triple<String?, String?, String?>?>
    val releaseLiveData: LiveData<Boolean?>
    val onClickListenerLiveData: LiveData<View.OnClickListener?>
}
