package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse

/** Result of IxmeRioShortform.get, delivered on the main thread. */
@Keep
interface IxmeRioShortformCollectionListener {
    fun onData(data: IxmeRioShortformCollectionResponse)
    fun onError(e: Exception)
}
