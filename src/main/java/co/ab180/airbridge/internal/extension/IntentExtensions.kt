@file:JvmName("IntentExtensions")

package co.ab180.airbridge.internal.extension

import android.content.Intent
import android.net.Uri

private const val EXTRA_DISPOSED = "co.ab180.airbridge.disposed"
private const val EXTRA_RESOLVED = "co.ab180.airbridge.resolved"

/** The referrer the intent carries (EXTRA_REFERRER, or EXTRA_REFERRER_NAME), if any. */
fun Intent.getReferrerUri(): Uri? {
    @Suppress("DEPRECATION")
    (getParcelableExtra<Uri>(Intent.EXTRA_REFERRER))?.let { return it }
    return getStringExtra(Intent.EXTRA_REFERRER_NAME)?.let { Uri.parse(it) }
}

/** Whether a lifecycle event was already sent for this intent. */
fun Intent.isDisposed(): Boolean = getBooleanExtra(EXTRA_DISPOSED, false)

fun Intent.markDisposed() {
    putExtra(EXTRA_DISPOSED, true)
}

/** Whether the intent's deep link was already resolved. */
fun Intent.isResolved(): Boolean = getBooleanExtra(EXTRA_RESOLVED, false)

fun Intent.markResolved() {
    putExtra(EXTRA_RESOLVED, true)
}
