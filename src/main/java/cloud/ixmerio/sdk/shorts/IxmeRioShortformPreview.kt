package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioShortformServiceImpl
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IxmeRioShortformPreview : DefaultCustomVideoPlayer {

    private class PreviewClickAction(
        private val shortsList: List<IxmeRioShortformData>,
        private val preview: IxmeRioShortformPreview,
        private val useTransitionAnimation: Boolean,
        private val activity: Activity,
        private val skipRelatedPlay: Boolean,
        private val sendTraceEvent: Boolean,
        private val referrer: String?,
        private val relatedData: IxmeRioShortformRelatedData?,
        private val srn: String?
    ) : () -> Unit {
        override fun invoke() {
            // Made once per click so the play call and the trace event below share the same
            // session id.
            val ixmerioSeesionId = IxmeRioCommon.makeIxmerioSeesionId()
            // An index outside shortsList gives null data, so the play history, trace event and
            // bridge message below then carry no shorts item.
            val data = shortsList.getOrNull(preview.currentMediaItemIndex)

            if (useTransitionAnimation) {
                IxmeRioShortform.setPreviewTransitionAnimation(activity, preview)
            }

            if (!skipRelatedPlay) {
                // The detail player is only opened when the activity is a LifecycleOwner;
                // otherwise this click plays nothing.
                if (activity is LifecycleOwner) {
                    activity.lifecycleScope.launch {
                        val sdk = try {
                            // A null sdk section ends the click without playing and without
                            // reporting an error.
                            IxmeRioNetwork.getSafeShortsConfig().sdk ?: return@launch
                        } catch (e: Exception) {
                            // Only IxmeRioCommonError reaches the handler; any other exception is
                            // dropped silently.
                            if (e is IxmeRioCommonError) {
                                IxmeRioShortform.handler.onError(preview.context ?: return@launch, e)
                            }
                            return@launch
                        }

                        val currentHistoryData = IxmeRioShortformCollectionData(
                            shortsId = data?.shortsId,
                            referrer = referrer
                        )

                        // relatedData is passed only when this config flag is off.
                        if (sdk.previewDetailCollectionListAll) {
                            IxmeRioShortform.play(
                                activity = activity,
                                currentHistoryData = currentHistoryData,
                                showUI = true,
                                position = preview.currentPosition,
                                ixmerioSessionId = ixmerioSeesionId
                            )
                        } else {
                            IxmeRioShortform.play(
                                activity = activity,
                                currentHistoryData = currentHistoryData,
                                relatedData = relatedData,
                                showUI = true,
                                position = preview.currentPosition,
                                ixmerioSessionId = ixmerioSeesionId
                            )
                        }
                    }
                }
            }

            // Each click either traces natively or notifies the bridge, never both.
            if (sendTraceEvent) {
                (activity as? LifecycleOwner)?.let {
                    it.lifecycleScope.launch {
                        IxmeRioShortform.handler.onEvent(
                            activity,
                            "PREVIEW_CLICK_SHOW",
                            IxmeRioShortformMessageShortsInNative(data).toJson()
                        )
                        IxmeRioEvent.sendShortformEventTrace(
                            IxmeRioShortformEventTraceRequest(
                                srn = srn ?: data?.srn,
                                eventName = "PREVIEW_CLICK_SHOW",
                                eventType = "UI",
                                action = "PREVIEW",
                                ixmerioSessionId = ixmerioSeesionId,
                                referrer = referrer
                            )
                        )
                    }
                }
            } else {
                // Sent even when data is null.
                IxmeRioShortformBridgeInterface.sendMessage(
                    IxmeRioShortformCustomerSendingMessage.ON_CLICK_SHORTFORM_PREVIEW,
                    IxmeRioShortformMessageOnClickShortformPreview(data)
                )
            }
        }
    }

    private class PlayVideoAction(
        private val preview: IxmeRioShortformPreview
    ) : ()->Unit {
        override fun invoke() {
            preview.playVideo()
        }
    }

    private class PauseVideoAction(private val preview: IxmeRioShortformPreview) : ()->Unit {
        override fun invoke() {
            preview.pauseVideo()
        }
    }

    companion object {
        fun showPopup(keyword: String, data: IxmeRioShortformPreviewData?, activity: Activity, isAutoClosed: Boolean, canTransition: Boolean, canVibrated: Boolean, listener: View.OnClickListener? = null) {
            val showPopupBlock: suspend CoroutineScope.() -> Unit = showPopupBlock@{
                // A failed related request still shows the popup, just without shorts
                val collection = runCatching {
                    IxmeRioShortformServiceImpl().related(keyword, data?.toRequest())
                }.getOrNull()

                // Unlike the related request, a config failure or missing sdk section stops the
                // popup entirely.
                val sdk = try {
                    IxmeRioNetwork.getSafeShortsConfig().sdk ?: return@showPopupBlock
                } catch (e: Exception) {
                    if (e is IxmeRioCommonError) {
                        IxmeRioShortform.handler.onError(activity, e)
                    }
                    return@showPopupBlock
                }

                // maxCount caps the list; a null maxCount keeps every item.
                val shortsList = collection?.shortsList?.let { list ->
                    data?.maxCount?.let { list.take(it) } ?: list
                }

                // Values given in the preview data win over the SDK config defaults
                val internalData = IxmeRioShortformPreviewInternalData(activity, keyword, shortsList)
                // Width and height share previewMaxSize as default, so without explicit sizes the
                // preview is square.
                internalData.setWidth(data?.width ?: sdk.previewMaxSize.toDp(activity).toInt())
                internalData.setHeight(data?.height ?: sdk.previewMaxSize.toDp(activity).toInt())
                internalData.setMarginTop(data?.marginTop ?: sdk.previewMarginTop.toDp(activity).toInt())
                internalData.setMarginBottom(data?.marginBottom ?: sdk.previewMarginBottom.toDp(activity).toInt())
                internalData.setMarginLeft(data?.marginLeft ?: sdk.previewMarginLeft.toDp(activity).toInt())
                internalData.setMarginRight(data?.marginRight ?: sdk.previewMarginRight.toDp(activity).toInt())
                // Radius stays fractional; the other dimensions are truncated to whole numbers.
                internalData.setRadius(data?.radius ?: sdk.previewRadius.toDp(activity))
                internalData.setIsAutoClosed(data?.isAutoClosed ?: isAutoClosed)
                internalData.setCanTransition(data?.canTransition ?: canTransition)
                internalData.setCanVibrated(data?.canVibrated ?: canVibrated)
                internalData.setUseCloseButton(data?.useCloseButton ?: sdk.previewUseCloseButton)
                internalData.setEnabledSwipeOut(data?.enabledSwipeOut ?: sdk.enabledSwipeOut)
                internalData.setPosition(data?.position ?: sdk.previewPosition.config)
                internalData.setMuted(data?.isMuted ?: sdk.previewIsMuted)
                // With no preview data, clicks open the detail player rather than a custom action.
                internalData.setUseCustomAction(data?.useCustomAction ?: false)
                internalData.setRelatedData(data)
                // Popups opened here always send native trace events, so their clicks never use
                // the bridge message branch.
                internalData.setIsNativeEventTrace(true)
                internalData.setParentSrn(collection?.srn)
                internalData.setReferrer(data?.referrer)
                internalData.setOnClickListener(listener)
                showPopup(internalData)
            }

            // Without a LifecycleOwner the block runs in a new Main scope that nothing here
            // cancels when the activity goes away.
            if (activity is LifecycleOwner) {
                activity.lifecycleScope.launch(block = showPopupBlock)
            } else {
                CoroutineScope(Dispatchers.Main).launch(block = showPopupBlock)
            }
        }

        internal fun showPopup(data: IxmeRioShortformPreviewInternalData) {
            // No popup is shown when shortsList is null, which is the case when the related
            // request above fails or returns no list; an empty list still shows it.
            val shortsList = data.shortsList ?: return
            val preview = data.popupPlayerView
            // The click, play and pause actions all act on the same popup player view.
            data.showPopupContainer(
                PreviewClickAction(
                    shortsList = shortsList,
                    preview = preview,
                    useTransitionAnimation = data.canTransition,
                    activity = data.activity,
                    skipRelatedPlay = data.useCustomAction,
                    sendTraceEvent = data.isNativeEventTrace,
                    referrer = data.referrer,
                    relatedData = data.relatedData,
                    srn = data.parentSrn
                ),
                PlayVideoAction(preview),
                PauseVideoAction(preview)
            )
        }

    }

}
