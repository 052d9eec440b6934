/*
 * Ad detail screen built on DetailFragment. onCreateView inflates the layout, installs a custom
 * action-bar toolbar when the host is an AppCompatActivity, and keeps the thumbnail at a 12:13
 * width-to-height ratio. It stores the root in mainView, which showAd later searches to toggle the
 * event header and style the call-to-action button from the ad's view items info. showBlocked
 * turns a block reason into an alert dialog message and shows nothing for reasons that have no
 * message.
 */
package co.vellezo.offerwall.ui.detail2

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import vellezo.sdk.VellezoSdk
import vellezo.sdk.DisplayStyle
import sk.com.talsavia.R

import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.ui.detail.AdView.BlockReason
import co.vellezo.offerwall.ui.detail.DetailFragment
import androidx.appcompat.app.AlertDialog
import co.vellezo.offerwall.utils.RewardTypes

class AdDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val root = inflater.inflate(R.layout.vellezo_ofw_renew_fragment_detail, container, false) as ViewGroup

        val activity = requireActivity()

        if (activity is AppCompatActivity) {
            val custom = this.layoutInflater.inflate(R.layout.renew_ofw_layout_toolbar, null)
            custom.findViewById<ImageButton>(R.id.btn_back).apply {
                // Back closes the whole activity, not just this fragment.
                setOnClickListener { view ->
                    activity.finish()
                }
            }

            // The help button may be absent from the layout. A click emits the current time to
            // timeSubject.
            custom.findViewById<Button>(R.id.btn_help)?.apply {
                visibility = View.VISIBLE
                setOnClickListener { view ->
                    timeSubject.onNext(System.currentTimeMillis())
                }
                // In text style the icon is removed and a fixed label is shown instead.
                if (VellezoSdk.instance.titleProvider.helpButtonStyle == DisplayStyle.Text) {
                    setCompoundDrawables(null, null, null, null)
                    text = "이용문의"
                }
            }

            // Does nothing if the activity has no support action bar.
            activity.supportActionBar?.setCustomView(custom, ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))

        }

        root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                try {
                    val adView = root.findViewById<ImageView>(R.id.thumbnail)
                    val lp = adView.layoutParams
                    // Set only on a change: setting layoutParams lays out again, which calls
                    // this listener again.
                    if (lp.height != (adView.width / 12) * 13) {
                        lp.height = (adView.width / 12) * 13
                        adView.layoutParams = lp
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })

        // Must be set before showAd, which finds its views through mainView.
        mainView = root

        // The status bar color and light style are applied only on API 23 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStatusBarColor(Color.WHITE)
            setLightStatusBar()
        }

        return root

    }

    override fun showBlocked(type: BlockReason) {
        val ad = ad

        // Falls back to a fixed default name when there is no ad or the reward type id is unknown;
        // only the time-cap message uses this name.
        val rewardTypeName: String = ad?.let {
            RewardTypes.findById(it.rewardTypeId)?.name ?: "리워드"
        } ?: "리워드"

        val msg = when (type) {
            BlockReason.ALREADY_DONE -> "이미 참여한 이벤트입니다."
            BlockReason.ALREADY_INSTALLED -> "앱이 이미 설치되어 있습니다."
            BlockReason.NOT_FOUND_PLAYSTORE -> "최신버전의 google play가 설치되어 있어야 참여가 가능합니다."
            BlockReason.EXCEED_TIME_CAP -> "준비된 수량이 모두 소진되었습니다.\n$rewardTypeName 준비가 완료되면\n다시 참여 하실 수 있습니다."
            else -> ""
        }
        // Reasons without a message show no dialog.
        if (msg.isEmpty()) return

        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(msg)
        // The confirm button has no listener and only dismisses the dialog.
        builder.setPositiveButton("확인", null)
        builder.create().show()
    }

    override fun showAd(ad: Ad) {
        super.showAd(ad)

        // Reads the ad after the superclass has handled it; a missing ad or viewItemsInfo leaves
        // the header and button unchanged.
        val ad = this.ad ?: return

        val info = ad.viewItemsInfo ?: return

        // event notice header
        val agreement = info.eventNoticeImage
        // The header shows only when the notice image is neither null nor blank.
        if (!agreement.isNullOrBlank()) {
            mainView.findViewById<View>(R.id.event_head).visibility = View.VISIBLE
        } else {
            mainView.findViewById<View>(R.id.event_head).visibility = View.GONE
        }

        // call-to-action button
        mainView.findViewById<Button>(R.id.btn_call_to_action).apply {
            // Only the background and text color change; the button's enabled state is not touched
            // here.
            if (!info.callToActionEnabled) {
                setBackgroundResource(R.drawable.renew_call_to_action_button_disable)
                setTextColor(resources.getColor(R.color.colorVellezoButtonDisableText))
            } else {
                setBackgroundResource(R.drawable.renew_call_to_action_button_enable)
                setTextColor(resources.getColor(R.color.colorVellezoButtonEnableText))
            }
        }

    }

}
