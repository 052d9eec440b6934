package cloud.ixmerio.sdk.common.extension;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData;

public final class LiveDataExtensionKt {
    /**
     * Wraps observer in a new lambda. Each call adds another observer, and
     * removeObserver(observer) does not detach it.
     */
    public static final <T> void observeForStatic(LiveData<T> $this$observeForStatic, LifecycleOwner owner, Observer<? super T> observer) {
		// null values are not delivered to the observer
		$this$observeForStatic.observe(owner, value -> {
			if (value == null) {
				return;
			}
			observer.onChanged(value);
		});
	}

    /**
     * Applies the same null filter to a IxmeRioStaticLiveData observed under groupId.
     */
    public static final <T> void observeForStatic(IxmeRioStaticLiveData<T> $this$observeForStatic, LifecycleOwner owner, long groupId, Observer<? super T> observer) {
		// null values are not delivered to the observer
		$this$observeForStatic.observe(owner, groupId, value -> {
			if (value == null) {
				return;
			}
			observer.onChanged(value);
		});
	}
}
