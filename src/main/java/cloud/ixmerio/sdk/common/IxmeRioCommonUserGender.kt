package cloud.ixmerio.sdk.common

import androidx.annotation.Keep

/** Gender of a user; [text] is the value written into the user token. */
@Keep
enum class IxmeRioCommonUserGender(val text: String) {
    Female("f"), Male("m"), Neutral("n")
}
