package co.ab180.airbridge.internal.util

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A value made once by a suspending initializer (again after reset); null when it failed. */
class SuspendLazy<T>(private val initializer: suspend () -> T?) {
    private val mutex = Mutex()
    private var value: T? = null

    suspend fun get(): T? = mutex.withLock {
        value ?: initializer().also { value = it }
    }

    fun reset() {
        value = null
    }
}
