/*
 * Shows one offer's details: when the presenter passes an Ad to showAd, the fragment fills the
 * thumbnail, texts, event image, action-bar title and call-to-action button, and may start a
 * countdown that rewrites the button label every second. Button clicks go into eventSubject, and
 * subscribeEventSubject throttles them; if no user id exists yet, it first asks the SDK's listener
 * for one and only then calls presenter.participate. Values pushed into timeSubject follow the
 * same login path but open the in-app browser. All subscriptions are created in onResume and
 * cleared in onPause, so they live only while the fragment is resumed. Errors, blocked states and
 * server dialogs appear as AlertDialogs or as an inline retry view.
 */
package co.vellezo.offerwall.ui.detail

import android.content.ComponentName
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import vellezo.sdk.VellezoSdk
import vellezo.sdk.SdkEventListener
import sk.com.talsavia.R
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.VellezoError
import co.vellezo.offerwall.data.CustomDialog
import co.vellezo.offerwall.ui.ErrorView
import co.vellezo.offerwall.ui.NetworkErrorView
import co.vellezo.offerwall.ui.activity.OfwDetailActivity
import androidx.appcompat.app.AlertDialog
import co.vellezo.offerwall.utils.ImageLoader
import co.vellezo.offerwall.utils.RewardTypes
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

open class DetailFragment : BaseOfferFragment() {

    /**
     * Retry view currently attached by showEmpty, kept so clearError can hide it; null when none
     * is shown.
     */
    private var errorView: ErrorView? = null
    /**
     * Last ad given to showAd; the login callback and startCountdown read it later.
     */
    var ad: Ad? = null
        private set
    /**
     * Must be assigned before onResume, which calls refresh on it.
     */
    override lateinit var presenter: Presenter
    lateinit var mainView: ViewGroup
    private val layoutResId = R.layout.vellezo_ofw_fragment_detail

    /**
     * A PublishSubject delivers only to current subscribers, so clicks made while paused (no
     * subscription) are dropped.
     */
    protected val eventSubject = PublishSubject.create<String>()
    protected val timeSubject = PublishSubject.create<Long>()
    /**
     * clear() disposes the subscriptions but leaves the container usable, so onResume can add
     * fresh ones after each pause.
     */
    private val disposables = CompositeDisposable()

    /**
     * throttleFirst passes the first value of each one-second window, so a burst of emissions
     * opens the browser once; with no SDK listener and no uid nothing happens.
     */
    private fun subscribeTimeTicker() {
        val disposable = timeSubject.throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe {
            if (VellezoSdk.getUid() != null) {
                VellezoSdk.openInAppBrowser()
            } else {
                VellezoSdk.listener?.let {
                    VellezoSdk.setLoginListener(object : SdkEventListener {
                        override fun onEvent() {
                            // The one-shot listener removes itself first so a later login event
                            // does not open the browser again.
                            VellezoSdk.setLoginListener(null)
                            VellezoSdk.openInAppBrowser()
                        }
                    })

                    it.requestUid(requireActivity())
                }
            }
        }
        disposables.add(disposable)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(layoutResId, container, false)
        setHasOptionsMenu(true)

        // Stays registered for the view's lifetime and runs on every layout pass, so the height
        // tracks width changes such as rotation.
        root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                try {
                    val thumbnailView = requireView().findViewById<ImageView>(R.id.thumbnail)
                    val lp = thumbnailView.layoutParams
                    // Thumbnail height follows the view width at a 12:13 ratio
                    // Set only on a change: setting layoutParams lays out again, which calls
                    // this listener again.
                    if (lp.height != view!!.width / 12 * 13) {
                        // Integer division runs first: width 1080 gives 90*13 = 1170, while width
                        // 1000 gives 83*13 = 1079, not 1083.
                        lp.height = view!!.width / 12 * 13
                        requireView().findViewById<ImageView>(R.id.thumbnail).layoutParams = lp
                    }
                } catch (e: Exception) {
                    // requireView throws once the view is gone; such errors are printed and the
                    // pass is skipped.
                    e.printStackTrace()
                }
            }
        })

        mainView = root as ViewGroup
        return root
    }

    /**
     * Destroying the presenter and disposing the click, ticker and countdown streams here keeps
     * pause/resume cycles from stacking duplicate subscriptions.
     */
    override fun onPause() {
        super.onPause()
        presenter.destroy()
        disposables.clear()
    }

    /**
     * Only an AdPresenter gets the extra clear; other presenter types are left alone.
     */
    override fun onDestroy() {
        super.onDestroy()
        (presenter as? AdPresenter)?.clear()
    }

    override fun isActive() = isAdded

    /**
     * Refresh comes first, then the click and ticker streams are rebuilt because onPause disposed
     * them.
     */
    override fun onResume() {
        super.onResume()
        presenter.refresh()
        subscribeEventSubject()
        subscribeTimeTicker()
    }

    /**
     * Any previous error view is removed first so only one is attached; nothing is shown when the
     * context is null.
     */
    override fun showEmpty() {
        clearError()

        context?.let {
            errorView = NetworkErrorView(it).apply {
                setOnRetryListener(object : ErrorView.ErrorRetryListener {
                    override fun onRetry() {
                        presenter.loadAd("reload")
                    }
                })
            }
            (view as ViewGroup).addView(errorView)
        }
    }

    override fun clearError() {
        errorView?.hide()
        errorView = null
    }

    override fun showBlocked(type: AdView.BlockReason) {
        // Falls back to a default reward label when there is no ad or the reward type id is
        // unknown.
        val rewardName = ad?.let {
            RewardTypes.findById(it.rewardTypeId)?.name
        } ?: "리워드"

        // Only these four reasons have messages; any other reason gives an empty string and no
        // dialog appears.
        val message = when (type) {
            AdView.BlockReason.ALREADY_DONE -> "이미 참여한 이벤트입니다."
            AdView.BlockReason.ALREADY_INSTALLED -> "앱이 이미 설치되어 있습니다."
            AdView.BlockReason.NOT_FOUND_PLAYSTORE -> "최신버전의 google play가 설치되어 있어야 참여가 가능합니다."
            AdView.BlockReason.EXCEED_TIME_CAP -> "준비된 수량이 모두 소진되었습니다.\n$rewardName 준비가 완료되면\n다시 참여 하실 수 있습니다."
            else -> ""
        }

        if (message.isEmpty())
            return

        val dlg = AlertDialog.Builder(requireContext())
        dlg.setMessage(message)
        dlg.setPositiveButton("확인", null)
        dlg.create().show()
    }

    /**
     * Posting to the UI thread lets callers use this from any thread; if the fragment is detached,
     * requireActivity throws and the error is only printed.
     */
    override fun showLoading(loading: Boolean) {
        try {
            requireActivity().runOnUiThread {
                activityRootView.findViewById<ImageView>(R.id.loading_indicator)?.apply {
                    visibility = if (loading) View.VISIBLE else View.GONE
                    (this.drawable as? AnimationDrawable)?.also {
                        if (loading) it.start() else if (!loading) it.stop()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The offer container is made visible even if viewItemsInfo is null, in which case its
     * contents stay as they were.
     */
    override fun showAd(ad: Ad) {
        requireView().findViewById<LinearLayout>(R.id.view_offerwall).visibility =
            View.VISIBLE

        var callToAction = ""
        // Stored before the views are filled so startCountdown, called below, can read it.
        this.ad = ad

        ad?.viewItemsInfo?.apply {
            image?.let {
                if (it.isNotBlank() && context != null) {
                    ImageLoader.loadImage(
                        context!!,
                        it, requireView().findViewById<ImageView>(R.id.thumbnail)
                    )
                }
            }

            // Raw newlines are turned into <br/> because Html.fromHtml treats them as plain
            // whitespace; null or empty text gives an empty label.
            requireView().findViewById<TextView>(R.id.title).text =
                if (title.isNullOrEmpty()) "" else Html.fromHtml(title?.replace("\n", "<br/>"))

            requireView().findViewById<TextView>(R.id.subtitle).text =
                if (subtitle.isNullOrEmpty()) "" else Html.fromHtml(subtitle?.replace("\n", "<br/>"))

            requireView().findViewById<TextView>(R.id.info).text =
                if (eventNotice.isNullOrEmpty()) "" else Html.fromHtml(eventNotice?.replace("\n", "<br/>"))

            // Precondition: the call-to-action text must be present, otherwise this throws.
            callToAction = this.callToAction!!

            val tvDescription = requireView().findViewById<TextView>(R.id.description)
            // Shown as plain text rather than HTML, and hidden when blank.
            if (!noticeDetail.isNullOrBlank()) {
                tvDescription.visibility = View.VISIBLE
                tvDescription.text = noticeDetail
            } else {
                tvDescription.visibility = View.GONE
                tvDescription.text = ""
            }

            eventNoticeImage?.let {
                if (it.isNotBlank() && context != null) {
                    ImageLoader.loadImage(
                        context!!,
                        it,
                        requireView().findViewById(R.id.view_event_image)
                    )
                }
            }

            // The title-bar text becomes the activity's action-bar title.
            titleBar?.let { showFallback(it) }

            requireView().findViewById<Button>(R.id.btn_call_to_action).apply {
                text = callToAction
                isAllCaps = false

                // The enabled flag only changes the background and text color; the click listener
                // below is attached in both cases.
                if (callToActionEnabled) {
                    setBackgroundResource(R.drawable.vellezo_ofw_default_base_button_enable)
                    setTextColor(resources.getColor(R.color.colorVellezoButtonEnableText))
                } else {
                    setBackgroundResource(R.drawable.vellezo_ofw_default_base_button_disable)
                    setTextColor(resources.getColor(R.color.colorVellezoButtonDisableText))
                }

                typeface = Typeface.DEFAULT_BOLD

                // A countdown starts only when the timestamp is non-zero and its placeholder is in
                // the label; the next-participate case wins if both apply. The typeface is reset
                // because updateCountdownText applies its own bold span to the prefix.
                if (ad.nextParticipateAt != 0L && callToAction!!.contains("{NEXT_PARTICIPATE_TIME}")) {
                    typeface = Typeface.DEFAULT
                    // Runs once right away because the interval's first tick comes only after one
                    // second.
                    updateCountdownText(ad)
                    startCountdown()
                } else if (ad.delayCompleteAt != 0L && callToAction!!.contains("{DELAY_COMPLETE_TIME}")) {
                    typeface = Typeface.DEFAULT
                    updateCountdownText(ad)
                    startCountdown()
                }

                // Clicks go through eventSubject so the throttle and login handling in
                // subscribeEventSubject apply.
                setOnClickListener {
                    eventSubject.onNext("participate")
                }
            }
        }
    }

    override fun showError(errorResponse: VellezoError) {
        val dlg = AlertDialog.Builder(requireContext())
        dlg.setMessage(errorResponse.message)
        dlg.setPositiveButton("확인", null)
        dlg.create().show()
    }

    /**
     * startActivity throws ActivityNotFoundException if no app can handle the URL.
     */
    override fun openLink(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * When positiveCallbackUrl is set, only its presence matters here: the button opens the Google
     * Play services ads settings screen by explicit component. Otherwise it just dismisses.
     */
    override fun showDialog(custom: CustomDialog) {
        val message = custom.message
        val positiveButton = custom.positiveButton

        val dialog = AlertDialog.Builder(requireContext())
        dialog.setMessage(message)
        dialog.setPositiveButton(positiveButton) { dialog, _ ->

            if (custom.positiveCallbackUrl != null) {
                val intent = Intent()
                val cn = ComponentName(
                    "com.google.android.gms",
                    "com.google.android.gms.ads.settings.AdsSettingsActivity"
                )
                intent.component = cn
                startActivity(intent)
            } else {
                dialog.dismiss()
            }
        }

        dialog.create().show()
    }

    /**
     * Works only when the host is OfwDetailActivity; in any other host the cast throws, the error
     * is printed and the title stays unchanged.
     */
    override fun showFallback(title: String) {
        try {
            (activity as OfwDetailActivity).setActionBarTitle(title)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Open so subclasses can change the click flow; it is rebuilt on every onResume.
     */
    open fun subscribeEventSubject() {
        val disposable =
            eventSubject.throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    if (VellezoSdk.getUid() == null) {
                        VellezoSdk.listener?.let {
                            VellezoSdk.setLoginListener(object : SdkEventListener {
                                override fun onEvent() {
                                    VellezoSdk.setLoginListener(null)
                                    // Login may finish after the fragment has been detached, so
                                    // the callback stops there. An ad already marked completed
                                    // shows the blocked dialog instead of participating.
                                    if (!isAdded) return
                                    if (ad?.isCompleted == true) {
                                        showBlocked(AdView.BlockReason.ALREADY_DONE)
                                    } else {
                                        presenter.participate()
                                    }
                                }
                            })

                            it.requestUid(requireActivity())
                        }
                    } else {
                        presenter.participate()
                    }
                }
        disposables.add(disposable)
    }

    /**
     * Ticks every second on the main thread and recomputes the label from the ad captured at
     * start; the subscription ends when onPause clears disposables.
     */
    open fun startCountdown() {
        ad?.let { currentAd ->
            val disposable = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe {
                    updateCountdownText(currentAd)
                }
            disposables.add(disposable)
        }
    }

    /**
     * Rebuilds the label from the raw template each time, so the placeholders are always present
     * to replace.
     */
    open fun updateCountdownText(ad: Ad) {
        view?.findViewById<Button>(R.id.btn_call_to_action)?.let { buttonView ->
            var text = ad.viewItemsInfo?.callToAction!!
            var time: String? = null
            var fontSize = 0f

            if (ad.nextParticipateAt != 0L && text.contains("{NEXT_PARTICIPATE_TIME}")) {
                // Whole seconds left, clamped at zero, so a passed deadline shows 00:00:00 instead
                // of negative numbers.
                val diff = ((ad.nextParticipateAt - VellezoSdk.now()) / 1000).let {
                    if (it < 0) 0L else it
                }

                // 일이 존재하면
                if (diff >= 86400) {
                    // A day or more shows days and hours, for example diff 90061 gives 1 day and 1
                    // hour. Below a day it uses hh:mm:ss, so 3725 gives 01:02:05.
                    time = "%d일 %02d시간 남음".format(
                        diff / 86400,
                        diff % 86400 / 3600
                    )
                } else {
                    time = "%02d:%02d:%02d".format(
                        diff / 3600,
                        diff % 3600 / 60,
                        diff % 60
                    )
                }

                text = text.replace("{NEXT_PARTICIPATE_TIME}", time)
                fontSize = 18f
            }

            // Checked on the already replaced text, so both placeholders can be filled; time then
            // holds the later value, and only that value gets its own span.
            if (ad.delayCompleteAt != 0L && text.contains("{DELAY_COMPLETE_TIME}")) {
                val diff = ((ad.delayCompleteAt - VellezoSdk.now()) / 1000).let {
                    if (it < 0) 0L else it
                }

                // 일이 존재하면
                if (diff >= 86400) {
                    time = "%d일 %02d시간 남음".format(
                        diff / 86400,
                        diff % 86400 / 3600
                    )
                } else {
                    time = "%02d:%02d:%02d".format(
                        diff / 3600,
                        diff % 3600 / 60,
                        diff % 60
                    )
                }

                text = text.replace("{DELAY_COMPLETE_TIME}", time)
                fontSize = 18f
            }

            // A null time means no placeholder was replaced, and the button text is left as it is.
            if (time != null) {
                val spannableStr = SpannableString(text)
                val boldSpan = StyleSpan(Typeface.BOLD)
                val normalSpan = StyleSpan(Typeface.NORMAL)

                // indexOf finds the first match, for example "Next in 01:02:05" gives start 8 and
                // end 16. The prefix 0..start becomes bold at 18sp and the time part normal at
                // fontSize, while any text after it gets no size or style span.
                val start = spannableStr.indexOf(time)
                val end = start + time.length

                spannableStr.setSpan(AbsoluteSizeSpan(18, true), 0, start, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                spannableStr.setSpan(boldSpan, 0, start, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

                spannableStr.setSpan(
                    AbsoluteSizeSpan(fontSize.toInt(), true),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
                spannableStr.setSpan(normalSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                buttonView.text = spannableStr
            }
        }
    }
}
