/*
 * Extension helpers on Context and Activity that read device and screen facts (cutout, status and
 * navigation bar heights, rotation, screen size, package info) and switch the window's system bars
 * between hidden, transparent and shown states. Each picks its Android API by
 * Build.VERSION.SDK_INT. The bar helpers work in pairs: hideStatusBar installs a listener that
 * re-applies its flags, and showStatusBar replaces that listener before clearing them.
 * hideSystemUI and showSystemUI set decor fitting and the insets controller in opposite
 * directions.
 */
@file:JvmName("ContextExtensionKt")

package cloud.ixmerio.sdk.common.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.view.Display
import android.view.View
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Returns the pixel height of the first cutout rectangle only, ignoring any others; before API 28,
 * with no root insets yet, or with no cutout it returns 0.
 */
fun Activity.getNotchHeight(): Int {
	if (Build.VERSION.SDK_INT >= 28) {
		val rootWindowInsets = window.decorView.rootWindowInsets
		val cutout = rootWindowInsets?.displayCutout ?: return 0
		if (cutout.boundingRects.size > 0) {
			return cutout.boundingRects[0].height()
		}
	}
	return 0
}

/**
 * Reads this app's own package info with no flags; API 33 takes the PackageInfoFlags overload,
 * older releases the int form.
 */
@Throws(PackageManager.NameNotFoundException::class)
fun Context.getPackageInfo(): PackageInfo {
	if (Build.VERSION.SDK_INT >= 33) {
		return packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
	}
	return packageManager.getPackageInfo(packageName, 0)
}

/**
 * Returns the display's rotation constant; from API 30 a null Activity display yields 0, earlier
 * the deprecated default display is read.
 */
fun Activity.getRotation(): Int {
	val display: Display?
	if (Build.VERSION.SDK_INT >= 30) {
		display = this.display
		if (display == null) {
			return 0
		}
	} else {
		@Suppress("DEPRECATION")
		display = windowManager.defaultDisplay
	}
	return display.rotation
}

/**
 * Reports the framework navigation_bar_height only when the framework flag
 * config_showNavigationBar is true, else 0.
 */
fun Context.getSoftNavigationHeight(): Int {
	val identifier = resources.getIdentifier("config_showNavigationBar", "bool", "android")
	if (resources.getBoolean(identifier)) {
		val heightId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
		return resources.getDimensionPixelOffset(heightId)
	}
	return 0
}

fun Context.getStatusBarHeight(): Int {
	// getIdentifier returns 0 for a missing resource, so that case yields 0 instead of a resource
	// lookup.
	val identifier = resources.getIdentifier("status_bar_height", "dimen", "android")
	return if (identifier > 0) resources.getDimensionPixelSize(identifier) else 0
}

/**
 * Lays content under a transparent, low-profile status bar; translucency is cleared and system bar
 * backgrounds enabled so the transparent statusBarColor takes effect.
 */
@Suppress("DEPRECATION")
fun Activity.hideStatusBar() {
	val window = window
	window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
	val sdk = Build.VERSION.SDK_INT
	if (sdk >= 21) {
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
		window.statusBarColor = 0
	}
	// From API 23 the light status bar flag is added, giving dark status icons.
	val flags = if (sdk >= 23)
		View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LOW_PROFILE
	else
		View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LOW_PROFILE
	// The listener below replaces any earlier one on the decor view and stays until showStatusBar
	// swaps it out.
	window.decorView.systemUiVisibility = flags
	// Puts the flags back whenever the system changes them
	window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
		if (visibility != flags) {
			// Compares against the whole flag set, so any other visibility value, even one with
			// extra bits, is overwritten.
			window.decorView.systemUiVisibility = flags
		}
	}
}

/**
 * Hides both system bars, letting them reappear transiently on swipe; legacy flags cover releases
 * below API 30, while decor fitting and the controller apply on all.
 */
@Suppress("DEPRECATION")
fun Activity.hideSystemUI() {
	if (Build.VERSION.SDK_INT < 30) {
		window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				or View.SYSTEM_UI_FLAG_FULLSCREEN
				or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
	}
	WindowCompat.setDecorFitsSystemWindows(window, false)
	// With no controller the flags and decor fitting still apply, but the swipe behavior and hide
	// are skipped.
	val controller = ViewCompat.getWindowInsetsController(window.decorView) ?: return
	controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
	controller.hide(WindowInsetsCompat.Type.systemBars())
}

@Throws(Settings.SettingNotFoundException::class)
fun Activity.isRotationScreenEnabled(): Boolean {
	// True only when the setting is exactly 1; a missing setting throws.
	return Settings.System.getInt(contentResolver, "accelerometer_rotation") == 1
}

fun Context.isTablet(): Boolean {
	// screen size class: 3 = large, 4 = xlarge
	val size = resources.configuration.screenLayout and 0xf
	return size == 3 || size == 4
}

/**
 * Same transparency steps as hideStatusBar but without low profile or a listener, so a listener
 * left by hideStatusBar still restores its own flags.
 */
@Suppress("DEPRECATION")
fun Activity.makeStatusBarTransparent() {
	val window = window
	window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
	val sdk = Build.VERSION.SDK_INT
	if (sdk >= 21) {
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
		window.statusBarColor = 0
	}
	window.decorView.systemUiVisibility = if (sdk >= 23)
		View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	else
		View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
}

fun Context.screenHeight(): Int {
	return resources.displayMetrics.heightPixels
}

fun Context.screenWidth(): Int {
	return resources.displayMetrics.widthPixels
}

/**
 * Shares shareUrl as plain text through the system chooser; a finishing Activity is skipped, and a
 * null url still opens the chooser.
 */
fun Context.showShareDialog(shareUrl: String?) {
	if (this is Activity && this.isFinishing) {
		return
	}
	val intent = Intent("android.intent.action.SEND")
	intent.putExtra("android.intent.extra.TEXT", shareUrl)
	intent.type = "text/plain"
	startActivity(Intent.createChooser(intent, null))
}

@Suppress("DEPRECATION")
fun Activity.showStatusBar() {
	val window = window
	// The empty listener must replace hideStatusBar's, or that listener would restore the hidden
	// flags as soon as they are cleared.
	window.decorView.setOnSystemUiVisibilityChangeListener { }
	window.decorView.systemUiVisibility = 0
}

@Suppress("DEPRECATION")
fun Activity.showSystemUI() {
	if (Build.VERSION.SDK_INT < 30) {
		window.decorView.systemUiVisibility = 0
	}
	WindowCompat.setDecorFitsSystemWindows(window, true)
	val controller = ViewCompat.getWindowInsetsController(window.decorView) ?: return
	controller.show(WindowInsetsCompat.Type.systemBars())
}
