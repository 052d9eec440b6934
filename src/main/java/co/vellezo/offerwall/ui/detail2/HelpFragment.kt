/*
 * Builds the tab pager view from the superclass, restyles its tab bar, and then replaces the host
 * activity's action bar content with a custom toolbar. The toolbar's back button finishes the
 * activity, and its help button pushes the tap time into timerSubject. When the SDK's title
 * display style is Text, the help button drops its drawables and shows a fixed text label instead.
 * On Android M and later, the status bar is set to white and setLightStatusBar is called.
 */
package co.vellezo.offerwall.ui.detail2

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import vellezo.sdk.VellezoSdk
import vellezo.sdk.DisplayStyle
import sk.com.talsavia.R
import co.vellezo.offerwall.ui.adlist.TabPagerFragment

class HelpFragment : TabPagerFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The superclass view is built first and is returned unchanged at the end. This method
        // only adjusts styling and the toolbar around it.
        val retView = super.onCreateView(inflater, container, savedInstanceState)

        with(tabBar) {
            showType = 1
            MIN_HORITONTAL_MARGIN = 20
            selectedBold = true
        }

        // toolbar start
        val activeActivity = activity
        (activeActivity as? AppCompatActivity)?.apply {
            // The view is inflated with no parent because setCustomView below attaches it to the
            // action bar with its own match-parent layout params.
            val customView: View = this@HelpFragment.layoutInflater.inflate(R.layout.renew_ofw_layout_toolbar, null)
            customView.findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
                // Inside apply, this is the activity, so the back button closes the whole screen
                // rather than just this fragment.
                this.finish()
            }
            val btnHelp = customView.findViewById<Button>(R.id.btn_help)
            btnHelp?.let { button ->
                button.visibility = View.VISIBLE
                button.setOnClickListener {
                    // Each tap emits the current time in milliseconds. What reacts to it depends
                    // on whoever subscribes to timerSubject.
                    timerSubject.onNext(System.currentTimeMillis())
                }
                // In Text style the icon is cleared so that only the label shows.
                if (VellezoSdk.instance.titleProvider.displayStyle == DisplayStyle.Text) {
                    button.setCompoundDrawables(null, null, null, null)
                    button.setText("이용문의")
                }
            }

            // This step is skipped if the activity has no support action bar. The whole toolbar
            // block is also skipped when the activity is not an AppCompatActivity.
            this.supportActionBar?.setCustomView(customView, ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        }
        // toolbar end

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStatusBarColor(Color.WHITE)
            setLightStatusBar()
        }

        return retView
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
