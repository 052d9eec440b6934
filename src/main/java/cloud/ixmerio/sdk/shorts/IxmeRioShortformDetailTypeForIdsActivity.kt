/*
 * Opens a full-screen swipe feed of shortform items from a parceled id list and extends it on
 * demand. The companion builds the launch intent and consumes a one-shot preview transition.
 * onCreate passes the referrer and session id to the feed and installs a load-more task, and init
 * submits the ids. Load-more asks the suspend listener first and uses the future listener only
 * when that is unset, with the lock flag guarding against overlapping requests.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean

internal class IxmeRioShortformDetailTypeForIdsActivity : IxmeRioShortformDetailTypeBaseActivity() {
    companion object {
        private const val EXTRA_SHORTFORM_IDS = "extra_shortform_ids"
        private const val EXTRA_IXMERIO_SESSION_ID = "extra_ixmerio_session_id"

        internal fun intent(context: Context, shortformIdsData: IxmeRioShortformIdsData, ixmerioSessionId: String?): Intent =
            Intent(context, IxmeRioShortformDetailTypeForIdsActivity::class.java)
                .setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                .putExtra(EXTRA_SHORTFORM_IDS, shortformIdsData)
                .putExtra(EXTRA_IXMERIO_SESSION_ID, ixmerioSessionId)

        internal fun startActivity(context: Context, shortformIdsData: IxmeRioShortformIdsData, ixmerioSessionId: String?) {
            // The stored options are used once and then cleared, so a later launch without a new
            // preview animation falls back to a plain start.
            IxmeRioShortform.activityOptionsCompatForPreviewTransitionAnimation?.let {
                context.startActivity(
                    intent(context, shortformIdsData, ixmerioSessionId),
                    it.toBundle()
                )
                IxmeRioShortform.activityOptionsCompatForPreviewTransitionAnimation = null
            } ?: run {
                context.startActivity(intent(context, shortformIdsData, ixmerioSessionId))
            }
        }
    }

    /**
     * Parsed on first access: API 33 and up uses the typed overload, older versions use the
     * untyped one. The value is null when the extra is missing.
     */
    private val shortformIdsData: IxmeRioShortformIdsData? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                EXTRA_SHORTFORM_IDS,
                IxmeRioShortformIdsData::class.java
            )
        } else {
            intent.getParcelableExtra(EXTRA_SHORTFORM_IDS)
        }
    }
    private val ixmerioSessionId: String? by lazy {
        intent.getStringExtra(EXTRA_IXMERIO_SESSION_ID)
    }

    /**
     * This is true while a load-more request is pending. It is reset when a listener yields no
     * data or no ids, or when the feed's more() invokes its callback.
     */
    internal val lock = AtomicBoolean(false)

    /**
     * With no ids, the feed still receives an empty list and no current id.
     */
    override fun init() {
        shortformIdsData?.ids?.let {
            fullSwipeFeedView.submit(it, shortformIdsData?.currentId)
        } ?: run {
            fullSwipeFeedView.submit(emptyList(), null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fullSwipeFeedView.setReferrer(shortformIdsData?.referrer)
        fullSwipeFeedView.ixmerioSessionId = ixmerioSessionId


        // The load-more task is installed only when an id list was passed in.
        if (shortformIdsData?.ids != null) {
            fullSwipeFeedView.setMoreTask {
                // getAndSet returns the previous value, so a trigger arriving while a request is
                // pending returns at once.
                if (lock.getAndSet(true)) return@setMoreTask
                lifecycleScope.launch {
                    if (IxmeRioShortform.moreSuspendListener != null) {
                        // the listener is fetched again on the background dispatcher
                        val data = withContext(Dispatchers.IO) {
                            // Exceptions from the listener become null, which follows the no-data
                            // path: unlock and stop.
                            try {
                                IxmeRioShortform.moreSuspendListener?.onMore()
                            } catch (e: Exception) {
                                null
                            }
                        }
                        if (data == null) {
                            lock.set(false)
                            return@launch
                        } else {
                            val ids = data.ids
                            // A missing hasMore counts as false.
                            val hasMore = data.hasMore ?: false
                            ids?.let {
                                // The lock is released only when more() calls back, so the next
                                // request waits until these ids are handled.
                                fullSwipeFeedView.more(it, hasMore) {
                                    lock.set(false)
                                }
                            } ?: lock.set(false)
                        }
                    } else if (IxmeRioShortform.moreFutureListener != null) {
                        val data = withContext(Dispatchers.IO) {
                            try {
                                // get() blocks until the future completes, which is why it runs on
                                // the IO dispatcher. A failure is treated as no data.
                                IxmeRioShortform.moreFutureListener?.onMore()?.get()
                            } catch (e: Exception) {
                                null
                            }
                        }
                        if (data == null) {
                            lock.set(false)
                            return@launch
                        } else {
                            val ids = data.ids
                            val hasMore = data.hasMore ?: false
                            ids?.let {
                                fullSwipeFeedView.more(it, hasMore) {
                                    lock.set(false)
                                }
                            } ?: lock.set(false)
                        }
                    }
                }
            }
        }

        // Reports the show event for the first item of the initially loaded list. If the list is
        // empty or missing, nothing is sent.
        fullSwipeFeedView.initializeSuccessLiveData.observe(this) { data ->
            // 현재 shorts 확인
            val id = data.shortsList?.firstOrNull()?.srn ?: return@observe
            fullSwipeFeedView.sendEventTrace(
                srn = id,
                eventName = "DETAIL_ON_PLAYER_SHOW",
                eventType = "VIEW",
                eventCategory = "DETAIL",
                ixmerioSessionId = ixmerioSessionId
            )

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // getOrNull skips the dismiss event when the current index falls outside the list,
        // including when the list is empty.
        val id =
            fullSwipeFeedView.getShortsList().getOrNull(fullSwipeFeedView.getCurrentIndex())?.srn ?: return
        fullSwipeFeedView.sendEventTrace(
            srn = id,
            eventName = "DETAIL_ON_PLAYER_DISMISS",
            eventType = "VIEW",
            eventCategory = "DETAIL",
            ixmerioSessionId = ixmerioSessionId
        )
    }
}
