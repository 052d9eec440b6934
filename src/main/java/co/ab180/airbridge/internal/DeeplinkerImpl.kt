/*
 * Resolves the actual deeplink for an intent through the repository, at most once per intent, and
 * reports the outcome to a callback on the main thread. parse() launches on GlobalScope, so its
 * job is not tied to any lifecycle.
 */
package co.ab180.airbridge.internal

import android.content.Intent
import android.net.Uri
import co.ab180.airbridge.AirbridgeCallback
import co.ab180.airbridge.internal.extension.isResolved
import co.ab180.airbridge.internal.extension.markResolved
import org.koin.java.KoinJavaComponent.inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class DeeplinkerImpl() : DeepLinkResolver {
    private val repository: AirbridgeRepository by inject(AirbridgeRepository::class.java)

    override suspend fun getActualDeeplink(intent: Intent): Uri? {
        // The intent is marked before the lookup, so even a failed or null lookup leaves it
        // resolved, and a later call returns null.
        if (intent.isResolved()) {
            return null
        } else {
            intent.markResolved()
        }

        return repository.getDeviceId(intent.dataString)?.let {
            Uri.parse(it)
        }
    }

    override fun parse(
        intent: Intent,
        callback: AirbridgeCallback<Uri>
    ): Job = GlobalScope.launch(Dispatchers.Main) {
        // onComplete follows both a result and a null result. A thrown error skips onComplete and
        // calls only onFailure.
        try {
            getActualDeeplink(intent)?.also {
                callback.onSuccess(it)
            }
            callback.onComplete()
        } catch (t: Throwable) {
            callback.onFailure(t)
        }
    }
}
