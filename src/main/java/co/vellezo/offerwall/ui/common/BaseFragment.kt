/*
 * Fragment base with helpers for the host activity's window: a loading indicator toggle, an error
 * dialog, a light status bar and a status bar color. showLoading looks up the loading_indicator
 * ImageView in the activity's root view on the UI thread. It shows or hides that view and starts
 * or stops its animation when the drawable is an AnimationDrawable.
 */
package co.vellezo.offerwall.ui.common

import sk.com.talsavia.R
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.fragment.app.Fragment
import co.vellezo.offerwall.data.VellezoError
import androidx.appcompat.app.AlertDialog

abstract class BaseFragment: Fragment() {

	open fun showLoading(show: Boolean) {
		// requireActivity throws when the fragment has no activity; the catch only prints that.
		try {
			requireActivity().runOnUiThread {
				val iv = activityRootView.findViewById<ImageView>(R.id.loading_indicator)
				iv?.let {
					iv.visibility = if (show) View.VISIBLE else View.GONE
					val animationDrawable = iv.drawable as? AnimationDrawable
					animationDrawable?.let {
						if (show) animationDrawable.start() else if (!show) animationDrawable.stop()
					}
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	open fun showError(errorResponse: VellezoError) {
		val builder = AlertDialog.Builder(requireContext())
		builder.setMessage(errorResponse.message)
		// The positive button has no listener, so it only dismisses the dialog.
		builder.setPositiveButton("확인", null)
		builder.create().show()
	}

	val activityRootView: ViewGroup
		get() {
			// Throws NullPointerException when activity returns null.
			return activity!!.window.decorView.rootView as ViewGroup
		}

	fun setLightStatusBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Assigning this value replaces every other systemUiVisibility flag on the decor view.
			this.activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
		}
	}

	fun setStatusBarColor(color: Int) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Without an activity, nothing changes.
			val window = activity?.window ?: return;
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
			window.statusBarColor = color
		}
	}
}
