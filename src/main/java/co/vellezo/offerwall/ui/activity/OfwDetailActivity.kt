/*
 * Hosts one offer's detail screen: reads AD_ID from the launching intent, installs a custom
 * toolbar whose back button finishes the activity, and places a detail fragment in contentFrame.
 * The fragment class comes from VellezoSdk.detailFragmentClass and receives AD_ID in its
 * arguments; an AdPresenter is then built over the same id, the SDK repository and that fragment.
 * A fragment already in contentFrame, as after recreation, is reused rather than replaced, but
 * still gets a new presenter.
 */
package co.vellezo.offerwall.ui.activity

import vellezo.sdk.VellezoSdk
import sk.com.talsavia.R
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import co.vellezo.offerwall.ui.common.BaseActivity
import co.vellezo.offerwall.ui.detail.BaseOfferFragment
import co.vellezo.offerwall.ui.detail.AdPresenter
import co.vellezo.offerwall.utils.replaceFragmentInActivity
import co.vellezo.offerwall.utils.setupActionBar

class OfwDetailActivity : BaseActivity() {

    val detailFragmentClass: Class<out BaseOfferFragment>?
        get() = VellezoSdk.detailFragmentClass

    private var toolbarView: View? = null

    /**
     * Writes into the lbl_title view of the custom toolbar; does nothing when the action bar or
     * its custom view is absent, and any exception is swallowed.
     */
    fun setActionBarTitle(title: String?) {
        try {
            supportActionBar?.customView?.apply {
                findViewById<TextView>(R.id.lbl_title)?.text = title
            }
        } catch (e: Exception) {
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to the window and to every view
        // inflated afterwards.
        setTheme(R.style.Vellezo_AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.vellezo_activity_offerwall_detail)

        // A missing AD_ID yields 0, which is passed on unchanged to both the fragment arguments
        // and the presenter.
        val adId = intent.getIntExtra("AD_ID", 0)
        setupActionBar(R.id.toolbar) {
            setDisplayShowCustomEnabled(true)
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowTitleEnabled(false)
            val view = layoutInflater.inflate(R.layout.toolbar_base, null)

            view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }
            // When the SDK supplies an icon it replaces the back button image; otherwise the
            // layout's own image stays.
            VellezoSdk.icon?.let {
                view.findViewById<ImageButton>(R.id.btn_back).setImageDrawable(
                    it
                )
            }
            toolbarView = view

            setCustomView(
                toolbarView, ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
            )
        }

        var detailFragment: BaseOfferFragment? = supportFragmentManager.findFragmentById(R.id.contentFrame)
                as BaseOfferFragment?

        if (detailFragment == null) {
            // Requires VellezoSdk.detailFragmentClass to be set, and a no-arg constructor for
            // newInstance.
            detailFragment = detailFragmentClass!!.newInstance()
            val args = Bundle()
            args.putInt("AD_ID", adId)
            detailFragment.arguments = args

            replaceFragmentInActivity(detailFragment, R.id.contentFrame)
        }

        val ofwDetailPresenter =
                AdPresenter(adId, VellezoSdk.repository, detailFragment, applicationContext)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
