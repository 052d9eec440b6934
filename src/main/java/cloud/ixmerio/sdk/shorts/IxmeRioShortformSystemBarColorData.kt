package cloud.ixmerio.sdk.shorts

import android.graphics.Color
import androidx.annotation.Keep

/**
 * Data class for system bar color
 * The constructor is for setting the color of the top status bar and the bottom navigation bar during shortform play mode
 * @param statusBarColor top status bar color
 * @param navigationBarColor bottom navigation bar color
 */
@Keep
data class IxmeRioShortformSystemBarColorData(
    @JvmField var statusBarColor: Int = DEFAULT_COLOR,
    @JvmField var navigationBarColor: Int = DEFAULT_COLOR
) {
    fun setStatusBarColor(statusBarColor: Int) {
        this.statusBarColor = statusBarColor
    }

    fun setNavigationBarColor(navigationBarColor: Int) {
        this.navigationBarColor = navigationBarColor
    }

    companion object {
        /**
         * Both bars fall back to white when a color is omitted.
         */
        const val DEFAULT_COLOR = Color.WHITE
    }
}
