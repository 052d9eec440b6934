/*
 * Hosts the offer list screen and dispatches launch intents. onCreate sets up a custom toolbar,
 * then handles at most one of: a VIEW intent with data routed through DeepLinkRouter, an
 * ERROR_MESSAGE shown in a dialog, or an EXTRA_VIEW_URL opened through the initialized SDK
 * instance. It then creates the list fragment when needed and builds an AdListPresenterImpl
 * carrying the requested tab and tag slugs. onNewIntent repeats the error and URL cases for
 * intents delivered to a running instance, and stopping while finishing invokes the SDK config's
 * onComplete callback.
 */
package co.vellezo.offerwall.ui.activity

import vellezo.sdk.VellezoSdk
import vellezo.sdk.DeepLinkRouter
import sk.com.talsavia.R
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import co.vellezo.offerwall.ui.common.BaseActivity
import co.vellezo.offerwall.ui.adlist.AdListFragment
import co.vellezo.offerwall.ui.adlist.AdListPresenterImpl
import androidx.appcompat.app.AlertDialog
import co.vellezo.offerwall.utils.replaceFragmentInActivity
import co.vellezo.offerwall.utils.setupActionBar

class OfwListActivity : BaseActivity() {

    /**
     * Comes from VellezoSdk.featuredActivityClass; if that is null, onCreate throws at the
     * non-null assertion whenever a new fragment is needed.
     */
    val listFragmentClass: Class<out AdListFragment>?
        get() = VellezoSdk.featuredActivityClass

    private var toolbarView: View? = null

    /**
     * True only for ACTION_VIEW intents that also carry a data URI.
     */
    private fun isViewIntent(): Boolean =
        intent.data != null && intent.action != null && intent.action == Intent.ACTION_VIEW

    fun setActionBarTitle(title: String?) {
        try {
            supportActionBar?.customView?.apply {
                findViewById<TextView>(R.id.lbl_title)?.text = title
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Builds a dialog whose single positive button only dismisses it.
     */
    open fun showErrorDialog(message: String) {
        AlertDialog.Builder(this).apply {
            setMessage(message)
            setPositiveButton("확인", null)
        }.create()
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Vellezo_AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.vellezo_activity_placement)
        setupActionBar(R.id.toolbar) {
            setDisplayShowCustomEnabled(true)
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowTitleEnabled(false)
            val view = layoutInflater.inflate(R.layout.toolbar_base, null)

            view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }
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
        // Set again in onStart so the title is refreshed whenever the activity becomes visible.
        setActionBarTitle(VellezoSdk.titleProvider.actionBarTitle)

        // Passed to listFragment.setLoading at the end of onCreate; the error branch forces it to
        // true.
        var isSplashShown = intent.getBooleanExtra("IS_SPLASH_SHOWN", false)

        try {
            if (isViewIntent()) {
                // Route the deep link carried by the VIEW intent
                val data = intent.data
                val uri = data

                // createIntent may return null, in which case nothing is started and the list
                // below still loads.
                DeepLinkRouter.createIntent(this, uri!!)?.let { startActivity(it) }
            } else if (intent.hasExtra("ERROR_MESSAGE")) {
                val errorMessage = intent.getStringExtra("ERROR_MESSAGE") ?: ""
                showErrorDialog(errorMessage)
                // Forces setLoading(true) below regardless of the IS_SPLASH_SHOWN extra.
                isSplashShown = true
            } else if (intent.hasExtra("EXTRA_VIEW_URL")) {
                val url = intent.getStringExtra("EXTRA_VIEW_URL")
                val title = if (intent.hasExtra("EXTRA_DETAIL_TITLE"))
                    intent.getStringExtra("EXTRA_DETAIL_TITLE") else null

                url?.let {
                    val tracker = VellezoSdk.tracker
                    // The tracker's tab is cleared before the URL is opened, which onNewIntent
                    // does not do.
                    tracker.setTab(
                        null,
                        null
                    )
                    VellezoSdk.getInitializedInstance()?.openUrl(it, title)
                }

                // The activity finishes only when EXTRA_KEEP_PARENT is present and false; when the
                // extra is absent it stays open.
                if (intent.hasExtra("EXTRA_KEEP_PARENT")) {
                    val shouldKeepParent = intent.getBooleanExtra("EXTRA_KEEP_PARENT", true)
                    if (!shouldKeepParent)
                        finish()
                }
            }
        } catch (e: Exception) {
        }

        // A missing or null EXTRA_TAB_SLUG falls back to "all", while EXTRA_TAG_SLUG may remain
        // null.
        val tabSlug = if(intent.hasExtra("EXTRA_TAB_SLUG")) {
            intent.getStringExtra("EXTRA_TAB_SLUG") ?: "all"
        } else {
            "all"
        }
        val tagSlug = intent.getStringExtra("EXTRA_TAG_SLUG")

        // On recreation a new fragment replaces the restored one even if present, whereas
        // OfwDetailActivity reuses it.
        var listFragment = supportFragmentManager.findFragmentById(R.id.contentFrame) as AdListFragment?
        if (listFragment == null || savedInstanceState != null) {
            // Requires VellezoSdk.featuredActivityClass to be set, and a no-arg constructor for
            // newInstance.
            listFragment = listFragmentClass!!.newInstance()
            replaceFragmentInActivity(listFragment, R.id.contentFrame)
        }

        // The presenter receives the fragment directly; the tab and tag slugs are assigned only
        // after its constructor has run.
        val listPresenter = AdListPresenterImpl(
            VellezoSdk.repository,
            listFragment!!,
            applicationContext
        )
        listPresenter.selectedTabSlug = tabSlug
        listPresenter.pendingSlug = tagSlug


        listFragment.setLoading(isSplashShown)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        try {
            when {
                // Only the error and URL cases are handled here: no deep-link routing, tracker
                // reset, EXTRA_KEEP_PARENT check or list rebuild.
                intent?.hasExtra("ERROR_MESSAGE") == true -> {
                    val errorMessage = intent.getStringExtra("ERROR_MESSAGE") ?: ""
                    showErrorDialog(errorMessage)
                }
                intent?.hasExtra("EXTRA_VIEW_URL") == true -> {
                    val url = intent.getStringExtra("EXTRA_VIEW_URL")

                    val title = if (intent.hasExtra("EXTRA_DETAIL_TITLE"))
                        intent.getStringExtra("EXTRA_DETAIL_TITLE") else null

                    url?.let {
                        VellezoSdk.getInitializedInstance()?.openUrl(it, title)
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        setActionBarTitle(VellezoSdk.titleProvider.actionBarTitle)
    }

    override fun onStop() {
        super.onStop()
        // isFinishing separates a real exit from a stop caused by going to the background, so
        // onComplete fires only on exit, and is skipped when config is null.
        if (isFinishing) {
            VellezoSdk.config?.onComplete()
        }
    }
}
