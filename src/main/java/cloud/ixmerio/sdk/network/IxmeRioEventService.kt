/*
 * Declares suspend calls that report conversions, player event traces and short-form event traces.
 * Each call takes a nullable request and declares IxmeRioCommonError on failure.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.request.IxmeRioEventRequest
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest

/**
 * Each call carries no data back.
 */
internal interface IxmeRioEventService {
    @Throws(IxmeRioCommonError::class)
    suspend fun conversion(request: IxmeRioEventRequest?)
    @Throws(IxmeRioCommonError::class)
    suspend fun sendPlayerEventTrace(request: IxmeRioPlayerEventTraceRequest?)
    @Throws(IxmeRioCommonError::class)
    suspend fun sendShortformEventTrace(request: IxmeRioShortformEventTraceRequest?)
}
