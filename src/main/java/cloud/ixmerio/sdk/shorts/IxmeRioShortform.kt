package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Parcelable
import android.webkit.WebView
import androidx.annotation.Keep
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.network.IxmeRioShortformServiceImpl
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCollectionRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.HashMap

@Keep
class IxmeRioShortform {

    @Keep
    enum class ViewType {
        CARD_TYPE0,
        CARD_TYPE1,
        CARD_TYPE2,
        VERTICAL_TYPE0,
        VERTICAL_TYPE1,
        VERTICAL_TYPE2,
        HORIZONTAL_TYPE0,
        HORIZONTAL_TYPE1,
        HORIZONTAL_TYPE2,
        DETAIL_TYPE,
        EMPTY,
    }

    @Keep
    enum class CardViewType {
        CARD_TYPE0,
        CARD_TYPE1,
        CARD_TYPE2,
    }

    @Keep
    enum class PlayableType {
        FIRST,
        CENTER,
        ALL,
    }

    companion object {
        /**
         * Companion state is process-wide and shared by every screen. Each setter overwrites the
         * previous value for all later launches.
         */
        internal var transitionBitmap: Bitmap? = null
        internal var activityOptionsCompatForPreviewTransitionAnimation: ActivityOptionsCompat? = null
        internal var moreFutureListener: IxmeRioShortformMoreFutureListener? = null
        internal var moreSuspendListener: IxmeRioShortformMoreSuspendListener? = null
        internal val restoredHolderMap = HashMap<String, Parcelable?>()
        internal var handler = IxmeRioShortformHandler()
        internal var visibleDetailTypeData = IxmeRioShortformVisibleDetailTypeData()
        internal var systemBarColorData = IxmeRioShortformSystemBarColorData()

        @JvmStatic
        fun get(
            context: Context,
            data: IxmeRioShortformCollectionData? = null,
            callback: IxmeRioShortformCollectionListener,
        ) {
            // When the access key is missing, the error is delivered synchronously on the calling
            // thread, before any lifecycle check.
            val accessKey = IxmeRioCommon.accessKey
            if (accessKey == null) {
                callback.onError(IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY))
                return
            }
            // A context that is not a LifecycleOwner returns silently, so the callback is never
            // invoked, not even with an error.
            if (context !is LifecycleOwner) return
            // The work is tied to the context's lifecycle. If that lifecycle is destroyed before
            // the request finishes, neither onData nor onError is delivered.
            context.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val service = IxmeRioShortformServiceImpl()
                    // With null data a default request is sent, so the POST always has a body; webp
                    // is always forced to true, whatever the caller set.
                    val request = (data?.toRequest() ?: IxmeRioShortformCollectionRequest()).copy(webp = true)
                    val collection = service.collection(accessKey, request)
                    // Results and errors are posted back to Main, so callbacks always run on the
                    // main thread.
                    context.lifecycleScope.launch(Dispatchers.Main) {
                        callback.onData(collection)
                    }
                } catch (e: Exception) {
                    context.lifecycleScope.launch(Dispatchers.Main) {
                        callback.onError(e)
                    }
                }
            }
        }

        @JvmStatic
        fun get(
            context: Context,
            callback: IxmeRioShortformCollectionListener,
        ) {
            get(context, null, callback)
        }

        @JvmStatic
        fun connectBridgeInterface(activity: Activity, webView: WebView) {
            val ixmeRioBridgeInterface =
                IxmeRioShortformBridgeInterface(webView)
            // Removing first leaves only the new instance bound under this name when the same
            // WebView is connected again.
            webView.removeJavascriptInterface("IxmeRioBridgeInterface")
            webView.addJavascriptInterface(ixmeRioBridgeInterface, "IxmeRioBridgeInterface")
            ixmeRioBridgeInterface.observe(activity, webView)
        }

        /**
         * Launches a Shortform detail screen using the provided context.
         *
         * This method starts the detail screen for Shortform with the given collection data.
         *
         * @param context The context of the current component (e.g., Activity or Fragment).
         * @param data Optional collection data for the Shortform. If null, default behavior applies.
         *
         * If [data] is provided (not null), the Shortform screen starts with the specified collection.
         */
        @JvmStatic
        @JvmOverloads
        fun play(context: Context, data: IxmeRioShortformCollectionData? = null) {
            // This resolves to the collection-data overload, with relatedData null, vmd false, an
            // interval of 0 and a fresh session id.
            play(context, data, null, false, 0, IxmeRioCommon.makeIxmerioSeesionId())
        }

        internal fun play(
            context: Context,
            data: IxmeRioShortformLandingData? = null,
            vmd: Boolean = false,
            intervalDuration: Long = 0,
            relatedData: IxmeRioShortformRelatedData? = null,
        ) {
            // The session id is always generated here and cannot be supplied by the caller.
            IxmeRioShortformDetailTypeNormalActivity.startActivity(
                context,
                IxmeRioShortformRequiredLandingData(
                    ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId(),
                    shortsId = data?.shorts?.shortsId,
                    shortsCollectionId = data?.shortsCollectionId,
                    tags = data?.tags,
                    tagSearchOperator = data?.tagSearchOperator,
                    brands = data?.brands,
                    skus = data?.skus
                ),
                isEnterPreview = vmd,
                startPositionMs = intervalDuration,
                isShuffle = relatedData?.shuffle ?: false,
                relatedData = relatedData,
                referrerData = relatedData?.referrer
            )
        }

        internal fun play(
            context: Context,
            data: IxmeRioShortformCollectionData?,
            relatedData: IxmeRioShortformRelatedData? = null,
            vmd: Boolean = false,
            intervalDuration: Long = 0,
            sessionId: String = IxmeRioCommon.makeIxmerioSeesionId()
        ) {
            IxmeRioShortformDetailTypeNormalActivity.startActivity(
                context,
                IxmeRioShortformRequiredLandingData(
                    ixmerioSessionId = sessionId,
                    shortsId = data?.shortsId,
                    shortsCollectionId = data?.shortsCollectionId,
                    tags = data?.tags,
                    tagSearchOperator = data?.tagSearchOperator,
                    brands = data?.brands,
                    skus = data?.skus
                ),
                isEnterPreview = vmd,
                startPositionMs = intervalDuration,
                isShuffle = data?.shuffle ?: false,
                relatedData = relatedData,
                referrerData = data?.referrer
            )
        }

        /**
         * Launches a Shortform detail screen for the given Shortform IDs.
         *
         * This method starts the detail screen for Shortform using the provided [shortformIdsData].
         *
         * @param context The context of the current component (e.g., Activity or Fragment).
         * @param shortformIdsData The IDs of the Shortforms to be launched.
         * @param moreFutureListener A listener kept for loading additional Shortform data.
         */
        @JvmStatic
        fun play(context: Context,
                 shortformIdsData: IxmeRioShortformIdsData,
                 moreFutureListener: IxmeRioShortformMoreFutureListener) {
            // The listener is stored globally before the activity starts so the activity can reach
            // it. The suspend listener keeps whatever value it already had.
            Companion.moreFutureListener = moreFutureListener
            IxmeRioShortformDetailTypeForIdsActivity.startActivity(context, shortformIdsData, IxmeRioCommon.makeIxmerioSeesionId())
        }

        @JvmStatic
        fun play(context: Context,
                 shortformIdsData: IxmeRioShortformIdsData,
                 moreSuspendListener: IxmeRioShortformMoreSuspendListener) {
            // Only the suspend listener is replaced; a previously set future listener stays in
            // place.
            Companion.moreSuspendListener = moreSuspendListener
            IxmeRioShortformDetailTypeForIdsActivity.startActivity(context, shortformIdsData, IxmeRioCommon.makeIxmerioSeesionId())
        }

        @JvmStatic
        fun setSystemBarColor(data: IxmeRioShortformSystemBarColorData) {
            systemBarColorData = data
        }

        @JvmStatic
        fun close() {
            IxmeRioShortformDetailTypeBaseActivity.finish()
        }

        internal fun clearRestoredHolder() {
            restoredHolderMap.clear()
        }

        /**
         * Creates an intent for the Shortform detail screen.
         *
         * This method creates an intent to start the detail screen for Shortform
         * using the specified context and optional data.
         *
         * @param context The context of the current component (e.g., Activity or Fragment).
         * @param data Optional collection data for the Shortform. If null, default behavior applies.
         */
        @JvmStatic
        @JvmOverloads
        fun intent(context: Context, data: IxmeRioShortformCollectionData? = null): Intent {
            // Only landing data is carried, so vmd, interval and shuffle/referrer settings take
            // their defaults in the started activity. The session id is fixed when the intent is
            // built, not when it is launched.
            return IxmeRioShortformDetailTypeNormalActivity.intent(
                context,
                IxmeRioShortformRequiredLandingData(
                    ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId(),
                    shortsId = data?.shortsId,
                    shortsCollectionId = data?.shortsCollectionId,
                    tags = data?.tags,
                    tagSearchOperator = data?.tagSearchOperator,
                    brands = data?.brands,
                    skus = data?.skus
                )
            )
        }

        /**
         * Sets the handler for Shortform events.
         *
         * This method assigns a custom handler to manage shortform-related events.
         *
         * @param handler The [IxmeRioShortformHandler] instance to handle events.
         */
        @JvmStatic
        fun setHandler(handler: IxmeRioShortformHandler) {
            Companion.handler = handler
        }

        @JvmStatic
        fun setVisibleDetailTypeViews(data: IxmeRioShortformVisibleDetailTypeData) {
            Companion.visibleDetailTypeData = data
        }

        @JvmStatic
        fun isShowingPreview(): Boolean {
            return IxmeRioBasePreview.isShowing()
        }

        /**
         * Shows a preview of the Shortform.
         *
         * This method displays a preview for the Shortform using the provided activity and data.
         *
         * @param activity The activity in which the preview is shown.
         * @param data The preview data containing information about the Shortform to be displayed.
         */
        @JvmStatic
        fun showPreview(activity: Activity, data: IxmeRioShortformPreviewData) {
            IxmeRioShortformPreview.showPopup(
                activity,
                data, data.onClickListener
            )
        }

        @JvmStatic
        internal fun showPreview(previewData: IxmeRioShortformPreviewInternalData) {
            IxmeRioShortformPreview.showPopup(previewData)
        }

        @JvmStatic
        fun hidePreview() {
            IxmeRioShortformPreview.hidePopup()
        }

        @JvmStatic
        fun updateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            // Any navigation reported here hides the preview, whatever the url or reload flag.
            IxmeRioShortformPreview.hidePopup()
        }

        internal fun setPreviewTransitionAnimation(activity: Activity, preview: IxmeRioShortformPreview?) {
            // Scene transitions are set up only on API 29 and above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

            preview ?: return

            // A preview wider than tall gets no transition, so the previous options and bitmap are
            // left unchanged. A square view still qualifies.
            if (preview.getTransitionView().width > preview.getTransitionView().height) return

            // The options are assigned before the bitmap is read. If reading the bitmap throws,
            // the options stay set while transitionBitmap keeps its earlier value.
            activityOptionsCompatForPreviewTransitionAnimation = ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity,
                preview.getTransitionView(),
                preview.getTransitionView().transitionName
            )
            try {
                transitionBitmap = preview.getCurrentBitmap()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
