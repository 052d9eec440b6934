package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import com.google.gson.Gson

/**
 * Base of every message the SDK sends to a web page: the message is sent as its JSON form.
 */
@Keep
abstract class IxmeRioShortformBaseMessage {
    fun toJson(): String = Gson().toJson(this)
}
