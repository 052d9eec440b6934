/*
 * Reports that a preview was shown in two ways: to the app's handler as a JSON message, and as a
 * trace event.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

internal fun notifyPreviewShown(context: Context, data: IxmeRioShortformData?, preview: IxmeRioShortformPreview) {
    IxmeRioShortform.handler.onEvent(
        context,
        "PREVIEW_SHOWN",
        IxmeRioShortformMessageShortsInNative(data).toJson()
    )
    // The trace prefers the preview's parent srn and falls back to the data's srn. The data may be
    // null here.
    IxmeRioEvent.sendShortformEventTrace(
        IxmeRioShortformEventTraceRequest(
            preview.getParentSrn() ?: data?.srn, "PREVIEW_SHOWN", "VIEW", "PREVIEW",
            referrer = preview.getReferrer()
        )
    )
}
