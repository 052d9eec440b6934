@file:JvmName("LiveDataExtensionKt")

package cloud.ixmerio.sdk.common.extension

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData

/**
 * Wraps observer in a new lambda. Each call adds another observer, and
 * removeObserver(observer) does not detach it.
 */
fun <T> LiveData<T>.observeForStatic(owner: LifecycleOwner, observer: Observer<in T>) {
	// null values are not delivered to the observer
	observe(owner) { value ->
		if (value == null) {
			return@observe
		}
		observer.onChanged(value)
	}
}

/**
 * Applies the same null filter to a IxmeRioStaticLiveData observed under groupId.
 */
fun <T> IxmeRioStaticLiveData<T>.observeForStatic(owner: LifecycleOwner, groupId: Long, observer: Observer<in T>) {
	// null values are not delivered to the observer
	observe(owner, groupId) { value ->
		if (value == null) {
			return@observe
		}
		observer.onChanged(value)
	}
}
