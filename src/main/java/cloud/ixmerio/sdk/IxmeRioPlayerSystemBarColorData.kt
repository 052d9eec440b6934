/*
 * Holds mutable status and navigation bar color ints, each starting at DEFAULT_COLOR, which is -1.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
data class IxmeRioPlayerSystemBarColorData(
    var statusBarColor: Int = DEFAULT_COLOR,
    var navigationBarColor: Int = DEFAULT_COLOR,
) {
    companion object {
        const val DEFAULT_COLOR = -1
    }
}
