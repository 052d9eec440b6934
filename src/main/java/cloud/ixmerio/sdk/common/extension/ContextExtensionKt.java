package cloud.ixmerio.sdk.common.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class ContextExtensionKt {
    /**
     * Gives the height in pixels of the first cutout rectangle only. Returns 0 below API 28, when
     * the decor view has no insets yet, or when there is no cutout.
     */
    public static final int getNotchHeight(Activity $this$notchHeight) {
		if (Build.VERSION.SDK_INT >= 28) {
			WindowInsets rootWindowInsets = $this$notchHeight.getWindow().getDecorView().getRootWindowInsets();
			DisplayCutout cutout = rootWindowInsets == null ? null : rootWindowInsets.getDisplayCutout();
			if (cutout == null) {
				return 0;
			}
			if (cutout.getBoundingRects().size() > 0) {
				return cutout.getBoundingRects().get(0).height();
			}
		}
		return 0;
	}

    public static final PackageInfo getPackageInfo(Context $this$packageInfo) throws PackageManager.NameNotFoundException {
		// API 33 needs the PackageInfoFlags overload, and flags 0 request no extra fields. Throws
		// NameNotFoundException if the package is not found.
		if (Build.VERSION.SDK_INT >= 33) {
			return $this$packageInfo.getPackageManager().getPackageInfo($this$packageInfo.getPackageName(),
					PackageManager.PackageInfoFlags.of(0L));
		}
		return $this$packageInfo.getPackageManager().getPackageInfo($this$packageInfo.getPackageName(), 0);
	}

    public static final int getRotation(Activity $this$rotation) {
		Display display;
		// Activity.getDisplay exists from API 30 and may be null, which maps to rotation 0.
		if (Build.VERSION.SDK_INT >= 30) {
			display = $this$rotation.getDisplay();
			if (display == null) {
				return 0;
			}
		} else {
			display = $this$rotation.getWindowManager().getDefaultDisplay();
		}
		return display.getRotation();
	}

    /**
     * Returns the navigation bar height only when the framework's config_showNavigationBar flag is
     * true, otherwise 0.
     */
    public static final int getSoftNavigationHeight(Context $this$softNavigationHeight) {
		int identifier = $this$softNavigationHeight.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
		if ($this$softNavigationHeight.getResources().getBoolean(identifier)) {
			int heightId = $this$softNavigationHeight.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			return $this$softNavigationHeight.getResources().getDimensionPixelOffset(heightId);
		}
		return 0;
	}

    public static final int getStatusBarHeight(Context $this$statusBarHeight) {
		int identifier = $this$statusBarHeight.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource is absent, which gives a height of 0.
		return identifier > 0 ? $this$statusBarHeight.getResources().getDimensionPixelSize(identifier) : 0;
	}

    public static final void hideStatusBar(Activity $this$hideStatusBar) {
		Window window = $this$hideStatusBar.getWindow();
		// Clearing the translucent flag and drawing bar backgrounds lets the transparent status
		// bar color take effect.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 21) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(0);
		}
		// Light status bar icons need API 23. Below that, only the layout and low-profile flags
		// are set.
		final int flags = sdk >= 23
				? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE
				: View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
		window.getDecorView().setSystemUiVisibility(flags);
		// Puts the flags back whenever the system changes them
		window.getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
			if (visibility != flags) {
				window.getDecorView().setSystemUiVisibility(flags);
			}
		});
	}

    public static final void hideSystemUI(Activity $this$hideSystemUI) {
		// Below API 30 the legacy flags hide both bars. The compat controller below covers newer
		// versions.
		if (Build.VERSION.SDK_INT < 30) {
			$this$hideSystemUI.getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		// Content lays out behind the system bars, and the bars come back briefly on swipe.
		WindowCompat.setDecorFitsSystemWindows($this$hideSystemUI.getWindow(), false);
		WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController($this$hideSystemUI.getWindow().getDecorView());
		if (controller == null) {
			return;
		}
		controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		controller.hide(WindowInsetsCompat.Type.systemBars());
	}

    public static final boolean isRotationScreenEnabled(Activity $this$isRotationScreenEnabled) throws Settings.SettingNotFoundException {
		// Auto-rotate is on when the setting is 1. Throws SettingNotFoundException if the setting
		// is absent.
		return Settings.System.getInt($this$isRotationScreenEnabled.getContentResolver(), "accelerometer_rotation") == 1;
	}

    public static final boolean isTablet(Context $this$isTablet) {
		// screen size class: 3 = large, 4 = xlarge
		int size = $this$isTablet.getResources().getConfiguration().screenLayout & 0xf;
		return size == 3 || size == 4;
	}

    /**
     * Like hideStatusBar, but without low profile and without restoring the flags when the system
     * changes them.
     */
    public static final void makeStatusBarTransparent(Activity $this$makeStatusBarTransparent) {
		Window window = $this$makeStatusBarTransparent.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 21) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(0);
		}
		window.getDecorView().setSystemUiVisibility(sdk >= 23
				? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				: View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

    public static final int screenHeight(Context $this$screenHeight) {
		return $this$screenHeight.getResources().getDisplayMetrics().heightPixels;
	}

    public static final int screenWidth(Context $this$screenWidth) {
		return $this$screenWidth.getResources().getDisplayMetrics().widthPixels;
	}

    public static final void showShareDialog(Context context, String shareUrl) {
		// A finishing Activity gets no chooser.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		Intent intent = new Intent("android.intent.action.SEND");
		intent.putExtra("android.intent.extra.TEXT", shareUrl);
		intent.setType("text/plain");
		context.startActivity(Intent.createChooser(intent, null));
	}

    public static final void showStatusBar(Activity $this$showStatusBar) {
		Window window = $this$showStatusBar.getWindow();
		// The listener is replaced first so that hideStatusBar's listener cannot put its flags
		// back after they are cleared.
		window.getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
		});
		window.getDecorView().setSystemUiVisibility(0);
	}

    public static final void showSystemUI(Activity $this$showSystemUI) {
		if (Build.VERSION.SDK_INT < 30) {
			$this$showSystemUI.getWindow().getDecorView().setSystemUiVisibility(0);
		}
		// Reverses hideSystemUI, so content fits inside the system bars again.
		WindowCompat.setDecorFitsSystemWindows($this$showSystemUI.getWindow(), true);
		WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController($this$showSystemUI.getWindow().getDecorView());
		if (controller == null) {
			return;
		}
		controller.show(WindowInsetsCompat.Type.systemBars());
	}
}
