package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import java.util.concurrent.Future

/** The host's next page of ids for the ids detail player, as a Future (called off the main thread). */
@Keep
fun interface IxmeRioShortformMoreFutureListener {
    fun onMore(): Future<IxmeRioShortformIdsData?>
}

/** The host's next page of ids for the ids detail player, as a suspend call. */
@Keep
fun interface IxmeRioShortformMoreSuspendListener {
    suspend fun onMore(): IxmeRioShortformIdsData?
}
