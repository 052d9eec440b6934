/*
 * Launches suspending blocks on the Default dispatcher in one named, supervised scope, so a
 * failing job leaves its siblings running; close cancels every job, and later launches start
 * already cancelled.
 */
package co.ab180.airbridge.internal.coroutine

import java.io.Closeable
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** A named scope of background jobs; close cancels them. */
class CoroutineRunner(name: String) : Closeable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(name))

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    override fun close() {
        scope.cancel()
    }
}
