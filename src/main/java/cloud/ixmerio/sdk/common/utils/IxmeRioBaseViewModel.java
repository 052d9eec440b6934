/*
 * Base class that gives subclasses a coroutine scope bound to the Lifecycle passed at
 * construction.
 */
package cloud.ixmerio.sdk.common.utils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleKt;

import kotlinx.coroutines.CoroutineScope;

public abstract class IxmeRioBaseViewModel {
    private final Lifecycle lifecycle;
    public IxmeRioBaseViewModel(Lifecycle lifecycle) {
        super();
        this.lifecycle = lifecycle;
    }
    /**
     * The scope comes from the lifecycle itself, so coroutines launched in it are cancelled when
     * that lifecycle is destroyed.
     */
    public final CoroutineScope getViewModelScope() {
        return LifecycleKt.getCoroutineScope(lifecycle);
    }
}
