/*
 * Fire-and-forget senders for conversion, player-trace and shortform-trace events. Each static
 * entry point launches a fresh coroutine on the IO dispatcher, builds a new
 * IxmeRioEventServiceImpl and hands it the request, so callers never block and get nothing back.
 * Conversion data is enriched with identifiers read from IxmeRioCommon; exceptions inside the
 * coroutine are captured by runCatching and dropped.
 */
package cloud.ixmerio.sdk.network

import androidx.annotation.Keep

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.network.request.IxmeRioEventRequest
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IxmeRioEvent {
    companion object {
         @JvmStatic
         fun sendConversionEvent(data:IxmeRioConversionData){
             // A new scope is made per call and not stored, so the caller cannot cancel or await
             // the launched job.
             CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    // context holds the whole input serialized by Gson, products and custom
                    // included; IxmeRioCommon fields are read when the coroutine runs, not at call
                    // time.
                    IxmeRioEventServiceImpl().conversion(
                        request = IxmeRioEventRequest(
                            product = data.products?.map { it.toRequest() },
                            anonymousId = IxmeRioCommon.anonId,
                            context = Gson().toJson(data),
                            orderId = data.orderId,
                            referrer = data.referrer,
                            type = data.type,
                            userId = IxmeRioCommon.userId,
                            platform = "SDK",
                            sdkType = "a",
                            sendAt = System.currentTimeMillis(),
                            ceId = IxmeRioCommon.ceId,
                            adIdentifier = IxmeRioCommon.adIdentifier
                        )
                    )
                }
            }
        }
         @JvmStatic
         fun sendPlayerEventTrace(request: IxmeRioPlayerEventTraceRequest){
             CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    IxmeRioEventServiceImpl().sendPlayerEventTrace(
                        request = request
                    )
                }
             }
         }

        @JvmStatic
        fun sendShortformEventTrace(request: IxmeRioShortformEventTraceRequest){
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    IxmeRioEventServiceImpl().sendShortformEventTrace(
                        request = request
                    )
                }
            }
        }
    }

    /**
     * SerializedName fixes the JSON string Gson uses for each constant.
     */
    @Keep
    enum class EventType {
        @SerializedName("SYSTEM")
        SYSTEM,
        @SerializedName("USER")
        USER
    }

    @Keep
    enum class EventCategory {
        @SerializedName("DETAIL_PLAYER")
        DETAIL_PLAYER,
        @SerializedName("PREVIEW")
        PREVIEW,
        @SerializedName("PIP")
        PIP
    }
}
