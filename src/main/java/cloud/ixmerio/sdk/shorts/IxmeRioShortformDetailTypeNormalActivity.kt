/*
 * Opens a full-screen swipe feed of short videos and sets it up from values passed in the
 * launching intent. The companion's intent() writes those values and the matching private
 * properties read them back lazily, with the same default values. init applies the settings to
 * fullSwipeFeedView and then submits either the landing data or nothing. onCreate sends a show
 * trace once the feed first loads. onDestroy sends a dismiss trace for the item on screen and,
 * when the screen was entered from a preview, asks the bridge for a preview message.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Build
import android.os.Build.VERSION_CODES.TIRAMISU
import android.os.Bundle

internal class IxmeRioShortformDetailTypeNormalActivity : IxmeRioShortformDetailTypeBaseActivity() {

    /**
     * On API 33 (TIRAMISU) and later the typed getParcelableExtra overload is used, because the
     * untyped one is deprecated there. Older versions fall back to the untyped call. The value is
     * null when the extra is absent.
     */
    private val landingData: IxmeRioShortformRequiredLandingData? by lazy {
        if (Build.VERSION.SDK_INT >= TIRAMISU) {
            intent.getParcelableExtra(EXTRA_LANDING_DATA, IxmeRioShortformRequiredLandingData::class.java)
        } else {
            intent.getParcelableExtra(EXTRA_LANDING_DATA)
        }
    }

    private val referrerData : String? by lazy {
        intent.getStringExtra(EXTRA_REFERRER_DATA)
    }

    private val isEnterPreview: Boolean by lazy {
        intent.getBooleanExtra(EXTRA_IS_ENTER_PREVIEW, false)
    }
    /**
     * Defaults to 0 when the extra is missing, matching the default of startPositionMs in
     * intent().
     */
    private val startPositionMs: Long by lazy {
        intent.getLongExtra(EXTRA_START_POSITION_MS, 0)
    }
    private val isShuffle: Boolean by lazy {
        intent.getBooleanExtra(EXTRA_IS_SHUFFLE, false)
    }
    private val relatedData: IxmeRioShortformRelatedData? by lazy {
        if (Build.VERSION.SDK_INT >= TIRAMISU) {
            intent.getParcelableExtra(EXTRA_RELATED_DATA, IxmeRioShortformRelatedData::class.java)
        } else {
            intent.getParcelableExtra(EXTRA_RELATED_DATA)
        }
    }
    /**
     * Read from its own extra rather than from landingData; intent() fills that extra from
     * landingData.ixmerioSessionId.
     */
    private val ixmerioSessionId : String? by lazy {
        intent.getStringExtra(EXTRA_IXMERIO_SESSION_ID)
    }

    override fun init () {
        // The base onCreate calls init before this subclass's onCreate body runs, so the feed is
        // set up here, right before its first request.
        if(isShuffle) fullSwipeFeedView.enableShuffle() else fullSwipeFeedView.disableShuffle()

        fullSwipeFeedView.seekToStarted(startPositionMs)
        fullSwipeFeedView.setRelatedData(relatedData)
        fullSwipeFeedView.setReferrer(referrerData)
        fullSwipeFeedView.ixmerioSessionId = ixmerioSessionId
        fullSwipeFeedView.setMoreTask {
            fullSwipeFeedView.internalMoreTask()
        }
        // landingData is a lazy delegated property, so Kotlin cannot smart-cast it after the null
        // check and !! is needed. The lazy value never changes after first access, so the check
        // still holds.
        if(landingData != null){
            fullSwipeFeedView.submit(landingData!!)
        } else {
            fullSwipeFeedView.submit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The observer is bound to this activity's lifecycle and runs for every success value it
        // receives. A trace is sent only when the list has a first item, and return@let skips it
        // when that item's srn is null.
        fullSwipeFeedView.initializeSuccessLiveData.observe(this@IxmeRioShortformDetailTypeNormalActivity){
            it.shortsList?.firstOrNull()?.let { firstShorts ->
                fullSwipeFeedView.sendEventTrace(
                    srn = firstShorts.srn ?: return@let,
                    eventName = "DETAIL_ON_PLAYER_SHOW",
                    eventType = "VIEW",
                    eventCategory = "DETAIL",
                    ixmerioSessionId = ixmerioSessionId
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs after super.onDestroy. The preview message is requested only for launches that
        // passed isEnterPreview = true.
        if(isEnterPreview){
            IxmeRioShortformBridgeInterface.requestWebMessage(IxmeRioShortformCustomerSendingMessage.REQUEST_SHORTFORM_PREVIEW)
        }
        // getOrNull keeps an out-of-range index from throwing. For example, an empty list with
        // index 0 yields null, so no dismiss trace is sent.
        fullSwipeFeedView.getShortsList().getOrNull(fullSwipeFeedView.getCurrentIndex())?.let { shorts ->
            fullSwipeFeedView.sendEventTrace(
                srn = shorts.srn ?: return@let,
                eventName = "DETAIL_ON_PLAYER_DISMISS",
                eventType = "VIEW",
                eventCategory = "DETAIL",
                ixmerioSessionId = ixmerioSessionId
            )
        }
    }


    companion object {
        private const val EXTRA_LANDING_DATA = "extra_landing_data"
        private const val EXTRA_IS_ENTER_PREVIEW = "extra_is_enter_preview"
        private const val EXTRA_START_POSITION_MS = "extra_start_position_ms"
        private const val EXTRA_IS_SHUFFLE = "extra_is_shuffle"
        private const val EXTRA_RELATED_DATA = "extra_related_data"
        private const val EXTRA_REFERRER_DATA = "extra_referrer_data"
        private const val EXTRA_IXMERIO_SESSION_ID = "extra_ixmerio_session_id"
        /**
         * FLAG_ACTIVITY_NEW_TASK allows context to be a non-activity context such as an
         * application context. CLEAR_TOP reuses an existing instance in the task by clearing the
         * activities above it. The session id is always copied out of landingData here.
         */
        internal fun intent(
            context: Context,
            landingData: IxmeRioShortformRequiredLandingData,
            isEnterPreview: Boolean = false,
            startPositionMs: Long = 0L,
            isShuffle: Boolean = false,
            relatedData: IxmeRioShortformRelatedData? = null,
            referrerData: String? = null

        ): Intent =
            Intent(context, IxmeRioShortformDetailTypeNormalActivity::class.java)
                .setFlags(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_LANDING_DATA, landingData)
                .putExtra(EXTRA_IXMERIO_SESSION_ID, landingData.ixmerioSessionId)
                .putExtra(EXTRA_IS_ENTER_PREVIEW, isEnterPreview)
                .putExtra(EXTRA_START_POSITION_MS, startPositionMs)
                .putExtra(EXTRA_IS_SHUFFLE,isShuffle)
                .putExtra(EXTRA_RELATED_DATA,relatedData)
                .putExtra(EXTRA_REFERRER_DATA,referrerData)


        internal fun startActivity(
            context: Context,
            landingData: IxmeRioShortformRequiredLandingData,
            isEnterPreview: Boolean = false,
            startPositionMs: Long = 0L,
            isShuffle: Boolean = false,
            relatedData: IxmeRioShortformRelatedData? = null,
            referrerData: String? = null
        ) {
            // Use the pending preview transition once, then clear it
            IxmeRioShortform.activityOptionsCompatForPreviewTransitionAnimation?.run {
                // Inside run the receiver is the pending options object, so toBundle() supplies
                // its transition bundle to this launch.
                context.startActivity(
                    intent(
                        context = context,
                        landingData = landingData,
                        isEnterPreview = isEnterPreview,
                        startPositionMs = startPositionMs,
                        isShuffle = isShuffle,
                        relatedData = relatedData,
                        referrerData = referrerData
                    ),
                    toBundle()
                )
                IxmeRioShortform.activityOptionsCompatForPreviewTransitionAnimation = null
            } ?: run {
                context.startActivity(
                    intent(
                        context = context,
                        landingData = landingData,
                        isEnterPreview = isEnterPreview,
                        startPositionMs = startPositionMs,
                        isShuffle = isShuffle,
                        relatedData = relatedData,
                        referrerData = referrerData
                    )
                )
            }
        }
    }

}
