/*
 * Drives one ad's detail screen: it loads the ad for adId through the repository, checks whether
 * the user may take part, sends the participate request, and routes every outcome to AdView and
 * the SDK listener. Three fields hold the state: the last matching ad, which participate needs;
 * hasError, which stops refresh from loading; and initialLoadDone, which picks the source tag.
 * refresh registers a local receiver that reloads the ad on a "postback_complete" broadcast, and
 * destroy unregisters it. clear ends the running participate requests.
 */
package co.vellezo.offerwall.ui.detail

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import vellezo.sdk.VellezoSdk
import app.network.api.UrlTemplate
import co.vellezo.offerwall.api.AdRepository as OfferwallClient
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.VellezoError
import co.vellezo.offerwall.data.source.AdDataSource
import co.vellezo.offerwall.data.source.AdRepository
import co.vellezo.offerwall.data.source.local.InstallPackages
import co.vellezo.offerwall.utils.VellezoLog
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import io.reactivex.disposables.CompositeDisposable
import retrofit2.HttpException
import java.io.IOException

class AdPresenter(
    private val adId: Int,
    private val adRepository: AdRepository,
    private val view: AdView,
    private val context: Context
) : Presenter {

    private var ad: Ad? = null
    /**
     * Set by a participate failure or a non-HTTP load failure, and reset by a successful
     * participate or a matching load.
     */
    private var hasError = false
    private var initialLoadDone = false
    private val disposables = CompositeDisposable()

    private val refreshReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loadAd("refresh")
        }
    }

    init {
        // Binds itself as the view's presenter as soon as it is built.
        view.presenter = this
    }

    /**
     * Checks run in order: no loaded ad reports code 304, a time cap blocks, a finished ad reports
     * 309, and an installed cost-per-install app reports 310; only then is the request sent.
     */
    override fun participate() {
        val ad = this.ad ?: run {
            VellezoSdk.listener?.onError(
                VellezoError(304, "해당 광고를 찾을 수 없습니다."))
            return
        }

        if (ad.adStatus == Ad.AdStatus.EXCEED_TIME_CAP) {
            view.showBlocked(AdView.BlockReason.EXCEED_TIME_CAP)
            return
        }

        if (ad.isCompleted) {
            VellezoSdk.listener?.onError(
                VellezoError(309, "이미 참여한 이벤트 입니다."))
            view.showBlocked(AdView.BlockReason.ALREADY_DONE)
            return
        }

        // A cost-per-install ad with a null packageName throws here.
        if (ad.isCostPerInstall && VellezoSdk.isPackageInstalled(ad.packageName!!)) {
            VellezoSdk.listener?.onError(
                VellezoError(310, "앱이 이미 설치되어 있습니다."))
            view.showBlocked(AdView.BlockReason.ALREADY_INSTALLED)
            return
        }

        val disposable = OfferwallClient.participate(adId).subscribe(
            { participate ->
                hasError = false

                if (ad.isCostPerInstall) {
                    // Stores the package with the click key, so a later install can be tied to
                    // this click.
                    InstallPackages.insertPackageInfo(context, ad.id, ad.packageName, participate.clickKey)
                }

                participate.completeDelayTime.apply {
                    if (this != null) {
                        // Handler() binds to the looper of the thread that runs this callback. A
                        // completeDelayTime of 5 sends trackClick after 5000 ms.
                        Handler().postDelayed(
                            { VellezoSdk.trackClick(participate.clickKey) },
                            this.toInt() * 1000L
                        )
                    }
                }

                val landingUrl = UrlTemplate.buildUrl(participate.landingUrl)

                if (landingUrl.startsWith("market://") && !VellezoSdk.hasPlayStore) {
                    view.showBlocked(AdView.BlockReason.NOT_FOUND_PLAYSTORE)
                } else {
                    VellezoSdk.listener?.onComplete()
                    view.openLink(landingUrl)
                }
            },
            { throwable ->
                VellezoLog.e("@#@# error=%s", throwable.localizedMessage)
                hasError = true
                var vellezoError = VellezoError()

                // Only 4xx bodies are parsed as an VellezoError, and then the ad is reloaded. A
                // server dialog replaces both the error view and the listener error.
                if (throwable is HttpException && throwable.code() / 100 == 4) {
                    val response = throwable.response()
                    val gson = GsonBuilder().create()

                    // If the body cannot be read, the default VellezoError is shown and reported,
                    // and no reload happens.
                    try {
                        vellezoError = gson.fromJson(response?.errorBody()?.string(), VellezoError::class.java)
                            ?: throw JsonParseException("Empty error body")
                        loadAd("refresh")

                        if (vellezoError.dialog != null) {
                            view.showDialog(vellezoError.dialog!!)
                            return@subscribe
                        }
                    } catch (e: IOException) {
                    } catch (e: JsonParseException) {
                    }

                    view.showError(vellezoError)
                    // The listener gets a new VellezoError that carries only the code and the
                    // message.
                    VellezoSdk.listener?.onError(VellezoError(vellezoError.code, vellezoError.message))
                } else {
                    VellezoSdk.listener?.onFailure(throwable)
                    loadAd("refresh")
                }
            },

            {}
        )

        // Only participate requests are tracked here; loadAd uses repository callbacks, which
        // clear cannot cancel.
        disposables.add(disposable)
    }

    override fun refresh() {
        if (!hasError) {
            // The first call that loads sends "ad_list", and every later one sends "refresh";
            // while hasError is true, nothing loads and the flag stays unchanged.
            val from = if (!initialLoadDone) {
                initialLoadDone = true

                "ad_list"
            } else {
                "refresh"
            }

            loadAd(from)
        }

        // Unregistering first keeps one registration across repeated refresh calls.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver)
        LocalBroadcastManager.getInstance(context).registerReceiver(
            refreshReceiver,
            IntentFilter("postback_complete"))

        // The ?. calls skip this when no initialized SDK instance exists.
        VellezoSdk.getInitializedInstance()?.params?.fetchAdId(context)
    }

    override fun destroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver)
    }

    /** Ends the requests still running; the screen calls it when it is destroyed. */
    fun clear() {
        disposables.clear()
    }

    override fun loadAd(from: String) {
        view.showLoading(true)

        adRepository.getAd(adId, from, object : AdDataSource.GetAdCallback {
            override fun onAdLoaded(ad: Ad?) {
                // The spinner is hidden before the isActive check.
                view.showLoading(false)

                if (!view.isActive())
                    return

                // A null ad changes nothing else; an ad with another id shows the empty state and
                // the fallback title.
                ad?.apply {
                    if (this.id == adId) {
                        hasError = false
                        view.clearError()
                        this@AdPresenter.ad = this
                        view.showAd(this)
                    } else {
                        view.showEmpty()
                        view.showFallback(VellezoSdk.titleProvider.title)
                    }
                }
            }

            override fun onDataNotAvailable(error: Throwable) {
                VellezoLog.e("@#@# error=%s", error.localizedMessage)

                if (!view.isActive())
                    return

                view.showLoading(false)

                // An HTTP error shows the parsed body, or a default error, and leaves hasError
                // unchanged so refresh still retries; any other error sets hasError and shows the
                // empty state.
                if (error is HttpException) {
                    val response = error.response()
                    val gson = GsonBuilder().create()

                    try {
                        val vellezoError = gson.fromJson(response?.errorBody()?.string(), VellezoError::class.java)
                        view.showError(vellezoError ?: VellezoError())
                    } catch (e: IOException) {
                        view.showError(VellezoError())
                    } catch (e: JsonParseException) {
                        view.showError(VellezoError())
                    }
                } else {
                    hasError = true
                    view.showEmpty()
                }

                // The listener is told of every failure that reaches an active view.
                VellezoSdk.listener?.onFailure(error)
            }
        })
    }
}
