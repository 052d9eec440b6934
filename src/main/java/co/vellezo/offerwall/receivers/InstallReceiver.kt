/*
 * Handles package-added broadcasts by passing the intent to a single-thread executor. On that
 * thread, onPackageInstalled reads the package name from the intent data, notifies the SDK
 * listener, and looks up a stored click key for the package through InstallPackages. When a key
 * exists, an install postback is sent. On success, the stored package info is deleted and a local
 * "postback_complete" broadcast is sent. On an HTTP 4xx error the info is also deleted and the
 * server's error message is logged. Any other failure leaves the stored info in place.
 */
package co.vellezo.offerwall.receivers

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import vellezo.sdk.VellezoSdk
import co.vellezo.offerwall.api.PostbackRepository
import co.vellezo.offerwall.data.VellezoError
import co.vellezo.offerwall.data.source.local.InstallPackages
import co.vellezo.offerwall.utils.VellezoLog
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.io.IOException
import java.util.concurrent.Executors
import retrofit2.HttpException

/**
 * 앱 설치(ACTION_PACKAGE_ADDED) 시, 로컬(`InstallPackages`)에 저장된 클릭 정보가 있으면 설치 postback을 요청한다.
 */
class InstallReceiver : BroadcastReceiver() {

    /**
     * A single worker thread handles queued installs one at a time, in the order they were
     * received.
     */
    private val executor = Executors.newSingleThreadExecutor()


    /**
     * ACTION_PACKAGE_ADDED 발생 시 설치 처리를 백그라운드에서 수행
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            when(it.action) {
                Intent.ACTION_PACKAGE_ADDED -> {
                    // Any other action, or a null intent, is ignored.
                    executor.execute(InstallRunnable(it, this, context))
                }
            }
        }
    }


    /**
     * For an intent whose data is "package:org.example.game", the schemeSpecificPart passed on is
     * "org.example.game". The receiver argument is not stored.
     */
    private class InstallRunnable(private val intent: Intent,
                                  receiver: InstallReceiver,
                                  private val context: Context?) : Runnable {
        override fun run() {
            InstallReceiver.onPackageInstalled(context, intent.data?.schemeSpecificPart)
        }
    }

    companion object {
        /**
         * 설치 postback을 요청하고, 응답에 따라 저장된 패키지 정보를 삭제한다.
         */
        @SuppressLint("CheckResult")
        private fun postbackInstall(context: Context, clickKey: String, packageName: String) {
            // Completion uses the no-op EmptyAction; only success and error change stored state.
            PostbackRepository.postback(clickKey)
                .subscribe(InstallCompleteCallback(context, packageName), InstallErrorCallback(context, packageName), EmptyAction.EMPTY)
        }


        fun onPackageInstalled(context: Context?, packageName: String?) {
            // The listener is notified before the null checks, so it can receive a null package
            // name.
            VellezoSdk.instance.listener?.onInstalled(packageName)
            VellezoLog.logFormat("@#@# check install packageName=%s", packageName);
            // A null context or package name skips the lookup and the postback.
            if (context != null && packageName != null) {
                // 해당 패키지와 매칭되는 유효한 클릭 정보가 있는지 확인
                InstallPackages.getClickKey(context, packageName)?.let { clickKey ->
                    // 유효한 Postback 
                    VellezoLog.logFormat("@#@# complete packageName=%s", packageName);
                    postbackInstall(context, clickKey, packageName)
                }
            }
        }

        /**
         * Postback 요청에 대한 정상 응답 시 유효 정보 삭제
         */
        private class InstallCompleteCallback(private val context: Context,
                                              private val packageName: String) : Consumer<Unit> {
            override fun accept(t: Unit) {
                InstallPackages.deletePackageInfo(context, packageName)
                // The broadcast stays inside the app through LocalBroadcastManager.
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("postback_complete"))
            }
        }

        /**
         * Postback 요청에 대한 4xx 응답 시 유효 정보 삭제
         */
        private class InstallErrorCallback(private val context: Context,
                                           private val packageName: String) : Consumer<Throwable> {
            override fun accept(t: Throwable?) {
                if (t is HttpException) {
                    // retrofit error
                    val response = t.response()
                    val gson = GsonBuilder().create()
                    // The status is grouped by its hundreds digit: 404 / 100 = 4 deletes the info,
                    // while 503 / 100 = 5 keeps it, as do non-HTTP errors.
                    when (t.code() / 100) {
                        4 -> {
                            try {
                                // Deletion happens before the error body is read, so an
                                // IOException or a parse failure afterwards still leaves the info
                                // deleted; both exceptions are swallowed.
                                InstallPackages.deletePackageInfo(context, packageName)
                                // A missing error body gives Gson a null string, which returns
                                // null, so nothing is logged.
                                val error: VellezoError? = gson.fromJson(response?.errorBody()?.string(), VellezoError::class.java)
                                if (error != null) VellezoLog.log(error.message)

                            } catch (e: IOException) {
                            } catch (e: JsonParseException) {
                            }
                        }
                    }
                }

            }
        }

        /**
         * Shared no-op completion action passed to the postback subscription.
         */
        private class EmptyAction : Action {
            companion object {
                val EMPTY = EmptyAction()
            }

            override fun run() {
            }

        }
    }


}
