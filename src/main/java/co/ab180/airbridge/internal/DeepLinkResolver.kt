/*
 * Declares two ways to get an intent's deep link: parse passes the Uri to a callback and returns a
 * Job, while getActualDeeplink suspends and may return null.
 */
package co.ab180.airbridge.internal

import android.content.Intent
import android.net.Uri

import co.ab180.airbridge.AirbridgeCallback

import kotlinx.coroutines.Job

interface DeepLinkResolver {
    fun parse(intent: Intent, callback: AirbridgeCallback<Uri>): Job

    /**
     * Suspending variant that returns the Uri.
     */
    suspend fun getActualDeeplink(intent: Intent): Uri?
}
