/*
 * LiveData that hands each non-null value to an observer once and then clears it to null, which
 * the wrappers skip, either at once or after a delay. setValue and postValue drop values while no
 * observer is active.
 */
package cloud.ixmerio.sdk.common.utils

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioStaticLiveData<T> : MutableLiveData<T>(null) {

    fun observe(owner: LifecycleOwner, l: Long, observer: Observer<in T>) {
        super.observe(owner) { o ->
            if (o == null) return@observe
            observer.onChanged(o)
            CoroutineScope(Dispatchers.Main).launch {
                // Runs on a new main scope that is not bound to the owner, so the reset still
                // happens after the owner stops.
                delay(l)
                reset()
            }

        }
    }
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) { o ->
            if (o == null) return@observe
            observer.onChanged(o)
            value = null
        }
    }

    override fun postValue(value: T?) {
        if (!hasActiveObservers()) return
        super.postValue(value)
    }

    // setValue is always called from Main thread
    fun reset() {
        // Calls the super methods so the reset skips the active-observer check.
        if (Looper.myLooper() == Looper.getMainLooper()) super.setValue(null)
        else super.postValue(null)
    }

    override fun setValue(value: T?) {
        if (!hasActiveObservers()) return
        super.setValue(value)
    }
}
