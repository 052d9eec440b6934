/*
 * Serves as the SDK's single static entry point: the companion object INSTANCE implements both
 * Input and Output, so callers configure options, set parameters and start the player through one
 * object whose state lasts for the whole process. Setters store flags, and entries in the shared
 * queryParameters map. play and intentPlay then merge those entries with values from IxmeRioCommon
 * in buildIxmeRioUri and start IxmeRioPlayerActivity with the resulting landing URL. Commands for
 * a running player, such as close, PiP switches and user changes, are posted on the main looper
 * into static live data. Player callbacks come back through the internal methods, which forward
 * them to the host's IxmeRioHandler and log each call.
 */
package cloud.ixmerio.sdk

import sk.com.talsavia.R

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.annotation.Keep
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonUser
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.showShareDialog
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale

/**
 * Holds no instance state. Everything lives in the companion object, and the nested enums and
 * interfaces describe the public surface.
 */
@Keep
class IxmeRio {

    /**
     * The player's window state as last stored through setStatus. fullSize relaunches only when
     * this is PIP, and the session-keeping play paths also test it.
     */
    @Keep
    enum class Status {
        None,
        PIP,
        Full
    }

    /**
     * Lifecycle stage passed to changedPlayerStatus, which stores it in the player status live
     * data and forwards it to the handler.
     */
    @Keep
    enum class PlayerLifecycle {
        CREATED,
        CLOSING,
        DESTROYED
    }

    @Keep
    enum class CouponPopupResultAlertType {
        ALERT,
        TOAST
    }

    @Keep
    enum class CouponPopupStatus {
        SHOW,
        HIDE,
        KEEP
    }

    /**
     * Value shared by setActionTypeOnHandleNavigation and setNextActionOnHandleNavigation, which
     * both write the same field. It starts as PIP, and resetOptions returns it to PIP.
     */
    @Keep
    enum class ActionType {
        PIP,
        KEEP,
        CLOSE
    }

    /**
     * Keys for host-supplied UI texts. Its single entry maps to notSupportPipMessage in both
     * setUiMessage overloads and in getUiMessage.
     */
    @Keep
    enum class UiMessageType {
        NOT_SUPPORT_PIP
    }

    companion object INSTANCE : IxmeRio.Input, IxmeRio.Output {

        /**
         * Also used as the fragment tag when showDialogFragment shows a host dialog, and as the
         * prefix in logInternal.
         */
        const val TAG = "IxmeRio"
        const val ERROR_HANDLER_WAS_NOT_SET = "IxmeRio handler not set."
        /**
         * Map key for the host app version. getAppVersion and setAppVersion spell out the same key
         * as a literal.
         */
        private const val APP_VERSION = "appVersion"

        private const val ERROR_NOT_INITIALIZED = "IxmeRio is not initialized."

        /**
         * Written only by setShareScheme, which also stores the same value under "shareUrl" in
         * queryParameters.
         */
        private var _shareSchemeUrl: String? = null
        internal val shareSchemeUrl: String?
            get() = _shareSchemeUrl

        /**
         * The dialog most recently passed to showDialogFragment. The show and hide calls act on
         * its dialog, while closeDialogFragment dismisses it and drops the reference.
         */
        private var customerDialogFragment: DialogFragment? = null
        /**
         * Must be set before showDialogFragment can show anything. release sets it back to null.
         */
        internal var playerFragmentManager: FragmentManager? = null
        /**
         * Stays null until setUiMessage stores a text, so getUiMessage returns null before that.
         */
        private var notSupportPipMessage: String? = null

        /**
         * Base URL of the landing page. buildIxmeRioUri falls back to a built-in default address
         * when this is null or empty.
         */
        private var endpoint: String? = null

        /**
         * Host callbacks. startLivePlayerActivity installs an empty IxmeRioHandler when none is
         * set, so after the first launch the internal forwarders below no longer return early.
         */
        internal var handler: IxmeRioHandler? = null
        /**
         * Changed only through setStatus. It starts as None, so fullSize does nothing until PIP
         * has been stored.
         */
        private var status: Status = Status.None

        /**
         * Starts as not-PIP with no lifecycle. changedPlayerStatus updates it, and release resets
         * it to this same value.
         */
        private val _playerStatusLiveData: MutableLiveData<IxmeRioPlayerStatus> = MutableLiveData(IxmeRioPlayerStatus(false, null))

        @JvmStatic
        override val playerStatusLiveData: LiveData<IxmeRioPlayerStatus>
            get() = _playerStatusLiveData

        /**
         * Key/value pairs that become the landing URL's query string; null values are allowed.
         * Entries persist between launches, except _from and referrer, which volatilizeParameters
         * drops after each build. clearParameters empties the map.
         */
        internal var queryParameters: MutableMap<String, String?> = HashMap()

        /**
         * Non-null once registerActivityListener has run, which stops it from creating and
         * registering a second callbacks object.
         */
        private var activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

        /**
         * Filled by setPreviewTransitionAnimation and used by only the next
         * startLivePlayerActivity, which passes its bundle and then clears it.
         */
        internal var activityOptionsCompatForPreviewTransitionAnimation: ActivityOptionsCompat? = null
        /**
         * The loading indicator uses either a progress color or an animation drawable. Each setter
         * zeroes the other field, and 0 means unset.
         */
        internal var progressColor: Int = 0
        internal var animationImageDrawable: Int = 0

        /**
         * Snapshot of the preview taken in setPreviewTransitionAnimation for the transition into
         * the player.
         */
        internal var transitionBitmap: Bitmap? = null

        // handle API
        internal val closeLiveData = IxmeRioStaticLiveData<Boolean>()
        /**
         * Each of these is set inside a main-looper post, so observers receive values on the main
         * thread. close, sendCommandMessage, startPictureInPicture, stopPictureInPicture and the
         * session-keeping play paths write them.
         */
        internal val sendCommandMessageLiveData = IxmeRioStaticLiveData<IxmeRioPlayerSendCommandMessage>()
        internal val setPIPModeLiveData = IxmeRioStaticLiveData<Boolean>()
        internal val setFullModeLiveData = IxmeRioStaticLiveData<Boolean>()
        /**
         * Carries a freshly built landing URL when a play call keeps an existing PiP player
         * instead of launching a new one.
         */
        internal val changeUserLiveData = IxmeRioStaticLiveData<IxmeRioPlayerChangeUser>()



        /**
         * Default PiP window ratio. resetOptions restores this value.
         */
        private var pipRatio: IxmeRioPIPRatio = IxmeRioPIPRatio.RATIO_9X16
        private var actionTypeOnHandleNavigation: ActionType = ActionType.PIP
        private var isKeepPlayVideoOnHeadphoneUnplugged: Boolean = false
        private var isMuteVideoOnHeadphoneUnplugged: Boolean = false
        private var isEnterPipModeOnBackPressed: Boolean = false
        /**
         * When true on a tablet, setPreviewTransitionAnimation skips the shared-element
         * transition.
         */
        private var isKeepAspectOnTabletPortrait: Boolean = true
        /**
         * Set through setSuccessCampaignJoin. The play overloads that keep a running session
         * require it to be true.
         */
        private var isSuccessCampaignJoin: Boolean = false
        private var isMuteWhenPlayStart: Boolean = false
        /**
         * Starts true. setSoundFocusHandling forces it to false, and setMixWithOthers or
         * resetOptions can set it again.
         */
        private var isMixAudio: Boolean = true
        private var isAutoResumeVideoOnCallEnded: Boolean = true
        /**
         * The last user set. Its map keys are exactly what setUser(null) removes from
         * queryParameters.
         */
        private var ixmeRioUser: IxmeRioCommonUser? = null
        private var isVisibleStatusBar: Boolean = false
        /**
         * Replaced wholesale by setSystemBarColor. setStatusBarTransparent changes only its
         * statusBarColor.
         */
        internal var systemBarColorData: IxmeRioPlayerSystemBarColorData = IxmeRioPlayerSystemBarColorData()
        private var isAutoCloseWhenAppDestroyed: Boolean = true
        private var onShareListener: OnShareListener? = null
        private var onCustomDialogDismissListener: DialogInterface.OnDismissListener? = null
        private var onAudioMuteListener: OnAudioMuteListener? = null
        private var usingLocalLanding: Boolean = true

        /**
         * Initialised from a comparison of two string literals. setPlayerScreenCaptureEnabled
         * overrides it, and resetOptions leaves it unchanged.
         */
        private var isPlayerScreenCaptureEnabled: Boolean = !("product" == "partner")

        private var isEnabledPictureInPictureMode: Boolean = true
        /**
         * Readable inside the module, but written only through setSoundFocusHandling.
         */
        internal var onAudioFocusListener: OnAudioFocusListener? = null
            private set

        /**
         * Builds the landing URI from the endpoint and the current queryParameters, after merging
         * in IxmeRioCommon's values, an app-version fallback and a default _from. Each map entry
         * becomes one query parameter in HashMap iteration order, with version appended last.
         * Because the method ends by dropping _from and referrer, calling it twice in a row gives
         * a second URL with _from back at the SDK default and no referrer.
         */
        private fun buildIxmeRioUri(): Uri {
            val endpoint = endpoint
            // A null or empty endpoint both select the built-in landing address. A caller-set
            // endpoint is used as given, and its own query string is kept by buildUpon.
            val url = if (endpoint.isNullOrEmpty()) {
                "https://sdk-landing.example/v1/sdk.html"
            } else endpoint

            // These values from IxmeRioCommon overwrite any same-named entries added through
            // addParameter(). Null values in IxmeRioCommon leave existing entries untouched; they
            // do not remove them.
            IxmeRioCommon.accessKey?.let {
                queryParameters["ak"] = it
            }

            val authToken = IxmeRioCommon.authToken
            // tk is always written, as an empty string when IxmeRioCommon has no token. After
            // IxmeRioCommon.clearAuth, a token stored earlier in the map therefore becomes empty
            // at the next build.
            queryParameters["tk"] = authToken ?: ""

            // The advertising identifier is sent under two keys with the same value. setAdId
            // writes a separate "adId" key that this does not touch.
            IxmeRioCommon.adIdentifier?.let {
                queryParameters["adIdentifier"] = it
                queryParameters["gaId"] = it
            }

            IxmeRioCommon.anonId?.let {
                queryParameters["anonId"] = it
            }

            IxmeRioCommon.ceId?.let {
                queryParameters["ceId"] = it
            }

            IxmeRioCommon.utmSource?.let {
                queryParameters["utm_source"] =  it
            }

            IxmeRioCommon.utmMedium?.let {
                queryParameters["utm_medium"] =  it
            }
            IxmeRioCommon.utmCampaign?.let {
                queryParameters["utm_campaign"] =  it
            }
            IxmeRioCommon.utmContent?.let {
                queryParameters["utm_content"] =  it
            }

            // Fall back to the host app's version name when none was set
            if (queryParameters[APP_VERSION].isNullOrEmpty()) {
                try {
                    if (context != null) {
                        val packageName = context?.packageName
                        if (packageName != null) {
                            val packageInfo = context?.packageManager?.getPackageInfo(packageName, 0)
                            if (packageInfo != null) {
                                // versionName can be null, which stores a null entry. The check
                                // above treats null as missing, so the lookup runs again on the
                                // next build.
                                queryParameters[APP_VERSION] = packageInfo.versionName
                            }
                        }
                    }
                }catch (exception: Exception) {
                    // Any failure, such as a throwing package lookup, is only logged, and the URL
                    // is built without appVersion.
                    errorIxmeRioLog(exception)
                }
            }

            // _from defaults to "sdk_direct" unless setFromForAnalytics chose another source for
            // this launch.
            if (!queryParameters.containsKey("_from")) {
                setFromForAnalytics(IxmeRioAnalytics.From.SDK_DIRECT)
            }

            val builder = Uri.parse(url).buildUpon()

            queryParameters.forEach {
                // Uri.Builder percent-encodes each key and value, so entries need no escaping
                // beforehand.
                builder.appendQueryParameter(it.key, it.value)
            }

            // Appended after the map entries. A caller-added "version" entry would therefore
            // appear as a second parameter with the same name.
            builder.appendQueryParameter("version", "1.5.9")

            // Runs after the builder has copied the entries, so this URL still carries _from and
            // referrer, and only later builds lose them.
            volatilizeParameters()

            return builder.build()
        }

        /**
         * Reads the campaign key last stored by any play, intentPlay, setCampaignKey or
         * makeLandingUrl call.
         */
        private fun getCampaignKey():String? {
            return queryParameters["ck"]
        }

        /**
         * Read fresh from IxmeRioCommon.atomicContext on each access, so it can become null
         * between two reads. log re-reads it for that reason.
         */
        internal val context: Context? get() = IxmeRioCommon.atomicContext.get()

        /**
         * Counts activities in this app's tasks, skipping any task whose single activity is
         * IxmeRioPlayerActivity, and returns true when the count is above zero. Example: a
         * player-only task plus a task with two host activities gives 2, so true. The player-only
         * task alone gives 0, so false. Returns false below API 23, when there is no
         * ActivityManager, or on any exception.
         */
        internal fun isAlive(context: Context?):Boolean {
            val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return false

            try {
                if (Build.VERSION.SDK_INT >= 23) {
                    var taskCount = 0
                    activityManager.appTasks.forEach { task ->
                        if (task.taskInfo == null) {
                            // return@forEach skips only this task and continues with the next one.
                            return@forEach
                        }
                        if (task.taskInfo.numActivities != 1 || task.taskInfo.topActivity == null || task.taskInfo.topActivity?.className != IxmeRioPlayerActivity::class.java.name) {
                            taskCount += task.taskInfo.numActivities
                        }
                    }
                    return taskCount > 0
                } else {
                    return false
                }
            } catch (exception: Exception) {
                return false
            }
        }

        /**
         * True when any app task's top activity has the given class name. Only top activities are
         * checked, so a player covered by another activity is not found. Returns false below API
         * 23 and on any exception.
         */
        private fun isRunningActivity(context: Context, classPath: String): Boolean {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return false

            try {
                if (Build.VERSION.SDK_INT >= 23) {
                    activityManager.appTasks.forEach { task ->
                        if (task.taskInfo == null) {
                            return@forEach
                        }
                        if (task.taskInfo.topActivity != null && classPath == task.taskInfo.topActivity?.className ) {
                            return true
                        }
                    }
                }
            } catch (exception: Exception) {
                return false
            }
            return false
        }

        /**
         * Writes both keys into the shared map before building, so they also stay set for later
         * launches.
         */
        private fun makeLandingUrl(accessKey: String, campaignKey: String): String {
            queryParameters["ak"] = accessKey
            queryParameters["ck"] = campaignKey

            return buildIxmeRioUri().toString()
        }

        /**
         * The referrer is cut to its first 1024 characters and, like _from, is dropped again once
         * the URL has been built.
         */
        internal fun makeLandingUrl(accessKey: String, campaignKey: String, referrer: String?): String {
            if (referrer != null) {
                queryParameters["referrer"] = referrer.take(1024)
            }
            return makeLandingUrl(accessKey, campaignKey)
        }

        /**
         * Builds a new intent, and with it a new landing URL, on every call. A prepared transition
         * is used for this launch only and cleared afterwards.
         */
        private fun startLivePlayerActivity(context: Context?, ixmerioSessionId: String) {
            // This checks the SDK-wide context, not the parameter. Until IxmeRioCommon holds a
            // context, launching does nothing.
            if (this.context == null) {
                return
            }

            // Installs a no-op handler, so the callback forwarders that return while handler is
            // null start working once a player has launched.
            if (handler == null) {
                handler = object : IxmeRioHandler {}
            }

            if (activityOptionsCompatForPreviewTransitionAnimation == null) {
                // Uses the context parameter, so a null argument skips the launch even when the
                // SDK-wide context exists.
                context?.startActivity(videoViewIntent(context, ixmerioSessionId))
            } else {
                context?.startActivity(videoViewIntent(context, ixmerioSessionId), activityOptionsCompatForPreviewTransitionAnimation?.toBundle())
                activityOptionsCompatForPreviewTransitionAnimation = null
            }
        }

        /**
         * Copies the object's top-level keys into a HashMap. Nested objects and arrays stay as
         * org.json values, and JSONObject.NULL stays as that sentinel instead of becoming null.
         */
        @Throws(JSONException::class)
        private fun toMap(jsonObject: JSONObject?): MutableMap<String, Any>? {
            jsonObject ?: return null

            val map = HashMap<String, Any>()
            val keysItr: Iterator<String> = jsonObject.keys()
            while (keysItr.hasNext()) {
                val key = keysItr.next()
                val value = jsonObject.get(key)
                map.put(key, value)
            }
            return map
        }

        /**
         * Building the URL here applies the cleanup of volatile parameters, so each intent uses up
         * the current _from and referrer.
         */
        private fun videoViewIntent(context: Context, ixmerioSessionId: String): Intent {
            val url = buildIxmeRioUri().toString()
            return IxmeRioPlayerActivity.intent(context, url, ixmerioSessionId)
        }

        // These parameters apply to a single landing URL only
        private fun volatilizeParameters() {
            queryParameters.remove("_from")
            queryParameters.remove("referrer")
        }

        //region IxmeRio.Input
        @JvmStatic
        override fun addParameter(key: String, value: String?) {
            // Stored as given. Keys that buildIxmeRioUri fills from IxmeRioCommon, such as tk or
            // ak, are replaced when the next URL is built.
            queryParameters[key] = value
        }

        /**
         * Only raises a signal: it posts true to closeLiveData on the main thread and does nothing
         * while there is no SDK context.
         */
        @JvmStatic
        override fun close() {
            if (this.context == null) {
                return
            }

            Handler(Looper.getMainLooper()).post {
                closeLiveData.value = true
            }
        }

        /**
         * The reference is cleared after dismiss, so if dismiss throws, the fragment stays stored
         * and a later call tries again.
         */
        @JvmStatic
        override fun closeDialogFragment() {
            if (customerDialogFragment != null) {
                try {
                    customerDialogFragment?.dismiss()
                    customerDialogFragment = null
                }catch (exception: Exception) {
                    errorIxmeRioLog(exception)
                }
            }
        }

        /**
         * Identical to setAccessKey. It stores the key both in IxmeRioCommon and in the map.
         */
        @JvmStatic
        override fun configure(accessKey: String) {
            setAccessKey(accessKey)
        }

        /**
         * Acts only when the status is PIP, launching the player again with a new session id and
         * the current parameters. In any other status it does nothing.
         */
        @JvmStatic
        override fun fullSize() {
            if (status == Status.PIP) {
                startLivePlayerActivity(context, IxmeRioCommon.makeIxmerioSeesionId())
            }
        }

        /**
         * Returns the same field that setActionTypeOnHandleNavigation and
         * setNextActionOnHandleNavigation write.
         */
        @JvmStatic
        override fun getActionTypeOnHandleNavigation(): ActionType {
            return actionTypeOnHandleNavigation
        }

        @JvmStatic
        override fun getAppVersion(): String? {
            return queryParameters["appVersion"]
        }

        /**
         * Reads the map, so after a URL build without a token in IxmeRioCommon this returns an
         * empty string rather than null.
         */
        @JvmStatic
        override fun getAuthToken(): String? {
            return queryParameters["tk"]
        }

        /**
         * Returns the same field as getActionTypeOnHandleNavigation.
         */
        @JvmStatic
        override fun getNextActionOnHandleNavigation(): ActionType {
            return actionTypeOnHandleNavigation
        }

        @JvmStatic
        override fun getPIPRatio(): IxmeRioPIPRatio {
            return pipRatio
        }

        @JvmStatic
        override fun getPlayerFragmentManager(): FragmentManager? {
            return playerFragmentManager
        }

        /**
         * Returns the same literal that buildIxmeRioUri appends as the version parameter.
         */
        @JvmStatic
        override fun getSDKVersion(): String {
            return "1.5.9"
        }

        @JvmStatic
        override fun getStatus(): Status {
            return status
        }

        @JvmStatic
        override fun getUiMessage(type: UiMessageType): String? {
            val text = when(type) {
                UiMessageType.NOT_SUPPORT_PIP -> notSupportPipMessage
            }
            return text
        }

        /**
         * Hides the dialog without dismissing it and keeps the reference, so showDialogFragment()
         * can show it again.
         */
        @JvmStatic
        override fun hideDialogFragment() {
            if (customerDialogFragment != null) {
                try {
                    customerDialogFragment?.dialog?.hide()
                }catch (exception: Exception) {
                    errorIxmeRioLog(exception)
                }
            }
        }

        @JvmStatic
        override fun hidePreviewPopup() {
            IxmeRioPreview.hidePopup()
        }

        @JvmStatic
        override fun init(app: Application) {

        }

        /**
         * Stores ck, the referrer and a fresh eSlSid, then returns the player intent without
         * starting it, so the caller launches it. Unlike play, it neither checks for an SDK
         * context nor installs a default handler.
         */
        @JvmStatic
        override fun intentPlay(context: Context, data: IxmeRioPlayerData): Intent {
            queryParameters["ck"] = data.campaignKey
            data.referrer?.let {
                queryParameters["referrer"] = it.take(1024)
            }
            val ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId()
            queryParameters["eSlSid"] = ixmerioSessionId
            // The intent carries the same session id that is stored under "eSlSid" just above.
            return videoViewIntent(context, ixmerioSessionId)
        }

        @JvmStatic
        override fun isAutoCloseWhenAppDestroyed(): Boolean {
            return isAutoCloseWhenAppDestroyed
        }

        @JvmStatic
        override fun isAutoResumeVideoOnCallEnded(): Boolean {
            return isAutoResumeVideoOnCallEnded
        }

        @JvmStatic
        override fun isEnabledPictureInPictureMode():Boolean {
            return isEnabledPictureInPictureMode
        }

        @JvmStatic
        override fun isEnterPipModeOnBackPressed(): Boolean {
            return isEnterPipModeOnBackPressed
        }

        @JvmStatic
        override fun isKeepAspectOnTabletPortrait(): Boolean {
            return isKeepAspectOnTabletPortrait
        }

        @JvmStatic
        override fun isKeepPlayVideoOnHeadphoneUnplugged(): Boolean {
            return isKeepPlayVideoOnHeadphoneUnplugged
        }

        @JvmStatic
        override fun isMixWithOthers(): Boolean {
            return isMixAudio
        }

        @JvmStatic
        override fun isMuteVideoOnHeadphoneUnplugged(): Boolean {
            return isMuteVideoOnHeadphoneUnplugged
        }

        @JvmStatic
        override fun isMuteWhenPlayStart(): Boolean {
            return isMuteWhenPlayStart
        }

        @JvmStatic
        override fun isPlayerScreenCaptureEnabled(): Boolean {
            return isPlayerScreenCaptureEnabled
        }

        @JvmStatic
        override fun isRunningPlayer(context: Context?): Boolean {
            if (context == null) {
                return false
            }
            return isRunningActivity(context, IxmeRioPlayerActivity::class.java.name)
        }

        @JvmStatic
        override fun isShowingPreviewPopup(): Boolean {
            return IxmeRioBasePreview.isShowing()
        }

        @JvmStatic
        override fun isSuccessCampaignJoin(): Boolean {
            return isSuccessCampaignJoin
        }

        @JvmStatic
        override fun isVisibleStatusBar(): Boolean {
            return isVisibleStatusBar
        }

        /**
         * With a handler set, sends the event twice: first as an EVENT_LOG command whose payload
         * is the data as JSON, then through handler.log. Without an SDK context, nothing is sent.
         */
        @JvmStatic
        override fun log(name: String, feature: IxmeRioLog.Feature, value: String?, extra: Map<String, Any?>?) {
            if (context == null) {
                return
            }
            val data = IxmeRioLog.Data(name, feature.text, value, extra)
            handler?.let {
                // Re-reads the context, because the property can change after the check above.
                val context = this.context ?: return
                it.onReceivedCommand(context, "EVENT_LOG", data.toJSONObject())
            }
            handler?.let { it.log(data) }
        }

        /**
         * Fills the value with the current campaign key, which is null when no ck has been stored.
         */
        @JvmStatic
        override fun log(name: String, feature: IxmeRioLog.Feature, extra: Map<String, Any?>?) {
            val campaignKey = getCampaignKey()
            log(name, feature, campaignKey, extra)
        }

        /**
         * Forwards only to the listener set through setOnAudioMuteListener, and does nothing
         * without one.
         */
        @JvmStatic
        override fun mute() {
            if (onAudioMuteListener != null)
                onAudioMuteListener?.onMute()
        }

        /**
         * Always launches with a new session id. The map's eSlSid entry is left as it is here.
         */
        @JvmStatic
        override fun play(context: Context, campaignKey: String) {
            queryParameters["ck"] = campaignKey
            startLivePlayerActivity(context, IxmeRioCommon.makeIxmerioSeesionId())
        }

        @JvmStatic
        override fun play(context: Context, data: IxmeRioPlayerData) {
            play(context, data, IxmeRioCommon.makeIxmerioSeesionId())
        }

        /**
         * Decides between relaunching and reusing the running player. If the join succeeded, the
         * player is a top activity and the campaign key matches, a PiP player with
         * keepWindowStateOnPlayExecuted is handed a rebuilt URL through changeUserLiveData and is
         * not relaunched. In every other case eSlSid is set to the given id and the player is
         * launched.
         */
        internal fun play(context: Context, data: IxmeRioPlayerData, ixmerioSessionId: String) {
            if (IxmeRio.context == null) {
                return
            }

            var isSameSession = false

            // Example: stored ck "A" with data.campaignKey "A" counts as the same session. "A"
            // against "B", or no stored ck at all, does not.
            val ck = queryParameters["ck"]
            if (ck != null) {
                isSameSession = ck == data.campaignKey
            }

            data.referrer?.let {
                queryParameters["referrer"] = it.take(1024)
            }

            if (isSuccessCampaignJoin && isRunningPlayer(this.context) && isSameSession) {

                if (data.keepWindowStateOnPlayExecuted && status == Status.PIP) {
                    Handler(Looper.getMainLooper()).post {
                        // The URL is built on the main thread when the post runs, so it reflects
                        // the map at that moment, including the referrer set above.
                        changeUserLiveData.value = IxmeRioPlayerChangeUser(buildIxmeRioUri().toString())
                    }
                    return
                }
                // Writes the existing key back. It equals data.campaignKey here because the
                // session matched.
                queryParameters["ck"] = getCampaignKey()
            }
            else {
                queryParameters["ck"] = data.campaignKey
            }

            queryParameters["eSlSid"] = ixmerioSessionId

            startLivePlayerActivity(context, ixmerioSessionId)

        }

        /**
         * Only a PiP player is kept: when all four conditions hold and the status is PIP, it
         * receives a rebuilt URL. Every other branch stores a new eSlSid and relaunches through
         * play(context, campaignKey).
         */
        @JvmStatic
        override fun play(context: Context, campaignKey: String, keepSession: Boolean) {
            if (this.context == null) {
                return
            }

            // A missing ck counts as a different session.
            val isSameSession = queryParameters["ck"]?.let { it == campaignKey } ?: false
            if (isSuccessCampaignJoin && isRunningPlayer(this.context) && isSameSession && keepSession) {
                if(status == Status.PIP) {
                    Handler(Looper.getMainLooper()).post {
                        changeUserLiveData.value = IxmeRioPlayerChangeUser(buildIxmeRioUri().toString())
                    }
                } else {
                    queryParameters["eSlSid"] = IxmeRioCommon.makeIxmerioSeesionId()
                    play(context, campaignKey)
                }
            } else {
                queryParameters["eSlSid"] = IxmeRioCommon.makeIxmerioSeesionId()
                play(context, campaignKey)
            }
        }

        /**
         * Launches from the SDK-wide context instead of one supplied by the caller.
         */
        @JvmStatic
        override fun play(campaignKey: String) {
            queryParameters["ck"] = campaignKey
            startLivePlayerActivity(context, IxmeRioCommon.makeIxmerioSeesionId())
        }

        /**
         * Keys that buildIxmeRioUri refills from IxmeRioCommon come back on the next build, even
         * after removal here.
         */
        @JvmStatic
        override fun removeParameter(key: String) {
            queryParameters.remove(key)
        }

        /**
         * The cast picks the IxmeRioCommonUser overload, whose null branch removes the user's keys
         * and clears auth.
         */
        @JvmStatic
        override fun resetUser() {
            setUser(null as IxmeRioCommonUser?)
        }

        /**
         * params must be the text of a JSON object. A null is turned into an empty string, which
         * JSONObject rejects with a JSONException, as it does any malformed text.
         */
        @JvmStatic
        @Throws(JSONException::class)
        override fun sendCommandMessage(command: String?, params: String?) {
            val map = toMap(JSONObject(params ?: ""))

            sendCommandMessage(command, map ?: mapOf())
        }

        /**
         * Posts the command and payload together on the main thread. Without an SDK context the
         * message is dropped.
         */
        @JvmStatic
        override fun sendCommandMessage(command: String?, payload: Map<String, Any?>) {
            if (context == null) {
                return
            }

            Handler(Looper.getMainLooper()).post {
                sendCommandMessageLiveData.value = IxmeRioPlayerSendCommandMessage(command, payload)
            }
        }

        /**
         * Kept in both places because buildIxmeRioUri re-adds ak from IxmeRioCommon on every
         * build, and setUser forwards the user only when IxmeRioCommon has an access key.
         */
        @JvmStatic
        override fun setAccessKey(accessKey: String) {
            IxmeRioCommon.accessKey = accessKey
            queryParameters["ak"] = accessKey
        }

        @JvmStatic
        override fun setActionTypeOnHandleNavigation(type: ActionType) {
            this.actionTypeOnHandleNavigation = type
        }

        /**
         * null removes the entry instead of storing a null value.
         */
        @JvmStatic
        override fun setAdId(adId: String?) {
            if (adId == null) {
                queryParameters.remove("adId")
            } else {
                queryParameters["adId"] = adId
            }
        }

        /**
         * An explicit version wins over the package fallback, which runs only while the entry is
         * null or empty.
         */
        @JvmStatic
        override fun setAppVersion(appVersion: String) {
            queryParameters["appVersion"] = appVersion
        }

        /**
         * Stored in IxmeRioCommon as well, because buildIxmeRioUri rewrites tk from there on every
         * build.
         */
        @JvmStatic
        override fun setAuthToken(authToken: String) {
            IxmeRioCommon.authToken = authToken
            queryParameters["tk"] = authToken
        }

        @JvmStatic
        override fun setAutoCloseWhenAppDestroyed(isAutoClose: Boolean) {
            this.isAutoCloseWhenAppDestroyed = isAutoClose
        }

        @JvmStatic
        override fun setAutoResumeVideoOnCallEnded(isResume: Boolean) {
            isAutoResumeVideoOnCallEnded = isResume
        }

        /**
         * Only stores the key. Nothing launches until a play call.
         */
        @JvmStatic
        override fun setCampaignKey(campaignKey: String) {
            queryParameters["ck"] = campaignKey
        }

        @JvmStatic
        override fun setChatViewTypeface(serif: Typeface?) {
            IxmeRioCommon.setTextTypeface(serif)
        }

        /**
         * Only one typeface is applied: serif when present, otherwise sans-serif, which may itself
         * be null.
         */
        @JvmStatic
        override fun setChatViewTypeface(serif: Typeface?, sansSerif: Typeface?) {
            if (serif != null) {
                IxmeRioCommon.setTextTypeface(serif)
            } else {
                IxmeRioCommon.setTextTypeface(sansSerif)
            }
        }

        @JvmStatic
        override fun setEnabledPictureInPictureMode(bool: Boolean) {
            isEnabledPictureInPictureMode = bool
        }

        /**
         * null or an empty string selects the built-in landing address at the next build.
         */
        @JvmStatic
        override fun setEndpoint(endpoint: String?) {
            this.endpoint = endpoint
        }

        @JvmStatic
        override fun setEnterPipModeOnBackPressed(value: Boolean) {
            isEnterPipModeOnBackPressed = value
        }

        /**
         * Replaces any handler, including the no-op one installed at launch.
         */
        @JvmStatic
        override fun setHandler(handler: IxmeRioHandler) {
            this.handler = handler
        }

        @JvmStatic
        override fun setKeepAspectOnTabletPortrait(isKeep: Boolean) {
            isKeepAspectOnTabletPortrait = isKeep
        }

        @JvmStatic
        override fun setKeepPlayVideoOnHeadphoneUnplugged(isKeep: Boolean, isMuted: Boolean) {
            isKeepPlayVideoOnHeadphoneUnplugged = isKeep
            isMuteVideoOnHeadphoneUnplugged = isMuted
        }

        /**
         * Selecting an animation clears the progress color, so only one loading style is active.
         */
        @JvmStatic
        override fun setLoadingAnimation(animation: Int) {
            this.animationImageDrawable = animation
            progressColor = 0
        }

        @JvmStatic
        override fun setLoadingProgressColor(color: Int) {
            progressColor = color
            animationImageDrawable = 0
        }

        /**
         * Parses the text with Color.parseColor. Null, empty or unparseable text leaves the color
         * and animation unchanged. Example: "#FF0000" sets that color and clears the animation
         * drawable.
         */
        @JvmStatic
        override fun setLoadingProgressColor(color: String?) {
            if (color.isNullOrEmpty()) {
                return
            }
            try {
                color?.let {
                    setLoadingProgressColor(Color.parseColor(color))
                }
            } catch (e: Exception) {
            }
        }

        @JvmStatic
        override fun setMixWithOthers(mix: Boolean) {
            isMixAudio = mix
        }

        @JvmStatic
        override fun setMuteWhenPlayStart(muteWhenPlayStart: Boolean) {
            isMuteWhenPlayStart = muteWhenPlayStart
        }

        @JvmStatic
        override fun setNextActionOnHandleNavigation(type: ActionType) {
            this.actionTypeOnHandleNavigation = type
        }

        @JvmStatic
        override fun setPIPRatio(pipRatio: IxmeRioPIPRatio) {
            this.pipRatio = pipRatio
        }

        @JvmStatic
        override fun setPlayerScreenCaptureEnabled(isEnable:Boolean) {
            isPlayerScreenCaptureEnabled = isEnable
        }

        /**
         * Prepares a shared-element transition for the next player launch from an IxmeRioPreview,
         * which is either the given view or its child with id preview. Nothing is prepared below
         * Android Q, when no preview is found, when the transition view is wider than tall, or on
         * a tablet that keeps aspect in portrait. Example: a 300x200 transition view returns
         * early, while 200x300 proceeds.
         */
        @JvmStatic
        override fun setPreviewTransitionAnimation(activity: Activity, view: View?) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return
            }

            val findInView = view?.findViewById<View>(R.id.preview)
            val previewView = if(view != null) {
                if(view is IxmeRioPreview) {
                    view
                } else if (findInView is IxmeRioPreview) {
                    findInView
                } else {
                    null
                }
            } else {
                null
            } ?: return

            if (previewView.transitionView.width > previewView.transitionView.height) {
                return
            }
            if (activity.isTablet() && isKeepAspectOnTabletPortrait()) {
                return
            }
            // Reuses the view's own transition name as the shared element name.
            activityOptionsCompatForPreviewTransitionAnimation = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, previewView.transitionView,previewView.transitionView.transitionName)

            try {
                // If capturing the bitmap fails, the error is only printed and the transition
                // options stay set.
                transitionBitmap = previewView.getCurrentBitmap()
            } catch (e:Exception) {
                e.printStackTrace()
            }
        }

        /**
         * A null stores a null entry under shareUrl, which still appears as a parameter in the
         * next URL.
         */
        @JvmStatic
        override fun setShareScheme(shareSchemeUrl: String?) {
            this.queryParameters["shareUrl"] = shareSchemeUrl
            _shareSchemeUrl = shareSchemeUrl
        }

        /**
         * Also turns audio mixing off, even when listener is null. A later setMixWithOthers can
         * turn mixing back on.
         */
        @JvmStatic
        override fun setSoundFocusHandling(listener: OnAudioFocusListener?) {
            isMixAudio = false
            onAudioFocusListener = listener
        }

        @JvmStatic
        override fun setStatusBarTransparent(isTransparent: Boolean) {
            // Only the status bar color changes; other colors from an earlier
            // setSystemBarColor() are kept.
            if (isTransparent) {
                systemBarColorData.statusBarColor = Color.TRANSPARENT
            } else if (isTransparentStatusBar()) {
                // Turning transparency off restores the default status bar color only when the
                // current one is transparent. Any other color is left alone.
                systemBarColorData.statusBarColor = IxmeRioPlayerSystemBarColorData().statusBarColor
            }
        }

        /**
         * Keeps the passed object itself, so a later setStatusBarTransparent changes its
         * statusBarColor in place.
         */
        @JvmStatic
        override fun setSystemBarColor(data: IxmeRioPlayerSystemBarColorData) {
            this.systemBarColorData = data
        }

        /**
         * Resolves the string resource immediately through the SDK context. Without a context the
         * call is ignored.
         */
        @JvmStatic
        override fun setUiMessage(type: UiMessageType, text: Int) {
            if (this.context == null) {
                return
            }
            when(type) {
                UiMessageType.NOT_SUPPORT_PIP -> {
                    notSupportPipMessage = this.context?.getString(text)
                }
            }
        }

        @JvmStatic
        override fun setUiMessage(type: UiMessageType, message: String) {
            when(type) {
                UiMessageType.NOT_SUPPORT_PIP -> {
                    notSupportPipMessage = message
                }
            }
        }

        /**
         * Converts to the common user type and takes the same path as the other overload.
         */
        @JvmStatic
        override fun setUser(user: IxmeRioUser) {
            setUser(user.toCommonUser())
        }

        /**
         * With null, removes every key the previous user contributed, forgets the user and clears
         * auth in IxmeRioCommon. With a user, adds its non-null fields as strings, overwriting
         * same-named entries. Keys of an older user that the new one lacks stay in the map.
         */
        @JvmStatic
        override fun setUser(ixmeRioUser: IxmeRioCommonUser?) {
            if (ixmeRioUser == null) {
                this.ixmeRioUser?.let {
                    it.toMap()?.let { userMap ->
                        userMap.keys.onEach { key-> queryParameters.remove(key) }
                    }
                }
                this.ixmeRioUser = null
                IxmeRioCommon.clearAuth()
            } else {
                this.ixmeRioUser = ixmeRioUser
                queryParameters.putAll(
                    ixmeRioUser.toMap().filter { it.value != null }
                        .map {
                            // Values are stored as text, so numbers or booleans become their
                            // toString form.
                            it.key to it.value?.toString()
                        }
                )


                // The user is passed to IxmeRioCommon only when an access key is already set.
                // Call setAccessKey() first if that matters.
                IxmeRioCommon.accessKey?.let { accessKey ->
                    IxmeRioCommon.setUser(accessKey, ixmeRioUser)
                }
            }
        }

        @JvmStatic
        override fun setUsingLocalLanding(using: Boolean) {
            usingLocalLanding = using
        }

        @JvmStatic
        override fun setUtmCampaign(utmCampaign: String?) {
            // The value is kept in IxmeRioCommon as well as in the map, because
            // buildIxmeRioUri() re-adds the UTM entries from IxmeRioCommon on every build.
            IxmeRioCommon.utmCampaign = utmCampaign
            if (utmCampaign == null) {
                queryParameters.remove("utm_campaign")
            } else {
                queryParameters["utm_campaign"] = utmCampaign
            }
        }

        /**
         * Follows the same pattern as setUtmCampaign: null removes the map entry and also clears
         * the copy in IxmeRioCommon.
         */
        @JvmStatic
        override fun setUtmContent(utmContent: String?) {
            IxmeRioCommon.utmContent = utmContent
            if (utmContent == null) {
                queryParameters.remove("utm_content")
            } else {
                queryParameters["utm_content"] = utmContent
            }
        }

        /**
         * null removes both copies, so buildIxmeRioUri has no utm_medium to add back.
         */
        @JvmStatic
        override fun setUtmMedium(utmMedium: String?) {
            IxmeRioCommon.utmMedium = utmMedium
            if (utmMedium == null) {
                queryParameters.remove("utm_medium")
            } else {
                queryParameters["utm_medium"] = utmMedium
            }
        }

        /**
         * null removes both copies, so buildIxmeRioUri has no utm_source to add back.
         */
        @JvmStatic
        override fun setUtmSource(utmSource: String?) {
            IxmeRioCommon.utmSource = utmSource
            if (utmSource == null) {
                queryParameters.remove("utm_source")
            } else {
                queryParameters["utm_source"] = utmSource
            }
        }

        @JvmStatic
        override fun setVisibleStatusBar(isVisible: Boolean) {
            isVisibleStatusBar = isVisible
        }

        /**
         * Shows a dialog hidden by hideDialogFragment again, without recreating the fragment.
         */
        @JvmStatic
        override fun showDialogFragment() {
            if (customerDialogFragment != null) {
                try {
                    customerDialogFragment?.dialog?.show()
                }catch (exception: Exception) {
                    errorIxmeRioLog(exception)
                }
            }
        }

        /**
         * Requires playerFragmentManager. executePendingTransactions makes the dialog exist right
         * away, so the dismiss listener can be attached at once. The listener used is the one set
         * at show time, so one set later does not reach this dialog.
         */
        @JvmStatic
        override fun showDialogFragment(dialogFragment: DialogFragment?) {
            if (playerFragmentManager == null || dialogFragment == null) {
                return
            }
            customerDialogFragment = dialogFragment
            val manager = playerFragmentManager ?: return
            dialogFragment.show(manager, TAG)
            playerFragmentManager?.executePendingTransactions()
            dialogFragment.dialog?.let { dialog ->
                dialog.setOnDismissListener(onCustomDialogDismissListener)
            }
        }

        /**
         * Skipped while the player is a top activity, or while the activity is finishing.
         */
        @JvmStatic
        override fun showPreviewPopup(activity: Activity, data: IxmeRioPreviewData) {
            if (isRunningPlayer(activity)) {
                return
            }

            if (activity.isFinishing) {
                return
            }

            IxmeRioPreview.showPopup(activity, data)
        }

        /**
         * Skipped only while the player is running. Builds preview data from the arguments and
         * shows it.
         */
        @JvmStatic
        override fun showPreviewPopup(
            activity: Activity,
            accessKey: String,
            campaignKey: String,
            canTransition: Boolean,
            canVibrated: Boolean,
            useCloseButton: Boolean,
            position: IxmeRioPreviewPositionConfig
        ) {
            if (isRunningPlayer(activity)) {
                return
            }

            val data = IxmeRioPreviewData(activity, accessKey, campaignKey).apply {
                this.canTransition = canTransition
                this.canVibrated = canVibrated
                this.useCloseButton = useCloseButton
                this.position = position
            }
            IxmeRioPreview.showPopup(activity, data)
        }

        /**
         * Needs the activity stored in the data. Without it the popup is not shown.
         */
        @JvmStatic
        override fun showPreviewPopup(data: IxmeRioPreviewData) {
            val activity = data.activity ?: return
            IxmeRioPreview.showPopup(activity, data)
        }

        /**
         * Needs a share listener, which only setOnShareListener sets. Without one, an error is
         * logged from string resources, and only when a context exists.
         */
        @JvmStatic
        override fun showShareDialog(intent: Intent) {
            if (onShareListener == null) {
                context?.let {
                    Log.e(it.getString(R.string.ixmerio_log_tag), it.getString(R.string.ixmerio_null_log,"Not init"))
                }

            } else {
                onShareListener?.onShare(intent)
            }
        }

        /**
         * Same rule as the Intent overload, but passes the URL text to the listener.
         */
        @JvmStatic
        override fun showShareDialog(url: String) {
            if (onShareListener == null) {
                context?.let {
                    Log.e(it.getString(R.string.ixmerio_log_tag), it.getString(R.string.ixmerio_null_log,"Not init"))
                }

            } else {
                onShareListener?.onShare(url)
            }
        }

        /**
         * Only raises the PiP request on the main thread. Without an SDK context nothing is
         * posted.
         */
        @JvmStatic
        override fun startPictureInPicture() {
            if (context == null) {
                return
            }

            Handler(Looper.getMainLooper()).post {
                setPIPModeLiveData.value = true
            }
        }

        /**
         * Leaving PiP is signalled through setFullModeLiveData. Without an SDK context nothing is
         * posted.
         */
        @JvmStatic
        override fun stopPictureInPicture() {
            if (context == null) {
                return
            }

            Handler(Looper.getMainLooper()).post {
                setFullModeLiveData.value = true
            }
        }

        /**
         * Forwards only to the listener set through setOnAudioMuteListener.
         */
        @JvmStatic
        override fun unmute() {
            if (onAudioMuteListener != null)
                onAudioMuteListener?.onUnmute()
        }
        //endregion

        //region Internal
        internal fun isTransparentStatusBar(): Boolean {
            // Compares only the status bar color with Color.TRANSPARENT.
            return systemBarColorData.statusBarColor == Color.TRANSPARENT
        }

        /**
         * Empties every entry, including ak, tk and user fields. buildIxmeRioUri refills the ones
         * backed by IxmeRioCommon at the next build.
         */
        internal fun clearParameters() {
            queryParameters.clear()
        }

        /**
         * Example: SDK_DIRECT becomes "sdk_direct". Locale.ROOT keeps the lowercasing independent
         * of the device locale.
         */
        internal fun setFromForAnalytics(from: IxmeRioAnalytics.From) {
            queryParameters["_from"] =  from.name.lowercase(Locale.ROOT)
        }

        internal fun setSuccessCampaignJoin(value: Boolean) {
            isSuccessCampaignJoin = value
        }

        /**
         * Clears the fragment manager and resets the published status to not-PIP with no
         * lifecycle.
         */
        internal fun release() {
            playerFragmentManager = null

            _playerStatusLiveData.value = IxmeRioPlayerStatus(false, null)
        }

        /**
         * The callbacks object is created and stored before the Application check, so when the SDK
         * context is not the Application, nothing is registered but later calls still return
         * early.
         */
        internal fun registerActivityListener() {
            if (activityLifecycleCallbacks != null) {
                return
            }

            activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

                override fun onActivityStarted(activity: Activity) {}

                override fun onActivityResumed(activity: Activity) {}

                override fun onActivityPaused(activity: Activity) {}

                override fun onActivityStopped(activity: Activity) {}

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

                override fun onActivityDestroyed(activity: Activity) {}
            }
            (context as? Application)?.let { it.registerActivityLifecycleCallbacks(activityLifecycleCallbacks) }
        }

        /**
         * Clears the field in every case, so registerActivityListener can register again.
         */
        internal fun unregisterActivityListener() {
            (this.context as? Application)?.let { it.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks) }
            activityLifecycleCallbacks = null
        }

        /**
         * The only writer of status, which fullSize and the session-keeping play paths read.
         */
        internal fun setStatus(status: Status) {
            this.status = status
        }

        /**
         * share calls reach a listener only after this has been called.
         */
        internal fun setOnShareListener(listener: OnShareListener?) {
            onShareListener = listener
        }

        internal fun setOnCustomDialogDismissListener(listener: DialogInterface.OnDismissListener?) {
            onCustomDialogDismissListener = listener
        }

        internal fun setOnAudioMuteListener(listener: OnAudioMuteListener?) {
            onAudioMuteListener = listener
        }

        /**
         * This resets playback options and disposes IxmeRioCommon. Tablet portrait aspect keeping
         * returns to true, its starting value. The user, the query parameters, the
         * status bar visibility, screen capture and the PiP enable flag are not touched.
         */
        internal fun resetOptions() {
            actionTypeOnHandleNavigation = ActionType.PIP
            pipRatio = IxmeRioPIPRatio.RATIO_9X16
            isKeepPlayVideoOnHeadphoneUnplugged = false
            isMuteVideoOnHeadphoneUnplugged = false
            isAutoResumeVideoOnCallEnded = true
            isEnterPipModeOnBackPressed = false
            isKeepAspectOnTabletPortrait = true
            isAutoCloseWhenAppDestroyed = true
            isMuteWhenPlayStart = false
            isMixAudio = true
            IxmeRioCommon.dispose()
            progressColor = 0
            animationImageDrawable = 0
        }

        /**
         * Returns before touching the live data when no handler is set, so playerStatusLiveData
         * changes only once a handler exists. It sets the value directly, so it must be called on
         * the main thread.
         */
        internal fun changedPlayerStatus(isPIPMode: Boolean, playerLifecycle: PlayerLifecycle) {
            if (handler == null) {
                return
            }

            _playerStatusLiveData.value = IxmeRioPlayerStatus(isPIPMode, playerLifecycle)

            handler?.let { it.onChangedPlayerStatus(isPIPMode, playerLifecycle) }
            logInternal("IxmeRioLogType.CALLBACK", "onChangedPlayerStatus >> isPipMode=${isPIPMode}, playerLifecycle=${playerLifecycle.name}")
        }

        /**
         * Passes the URL to the handler and logs it. Without a handler nothing happens.
         */
        internal fun navigation(context: Context, url: String) {
            if (handler == null) {
                return
            }

            handler?.let { it.handleNavigation(context, url) }
            logInternal("IxmeRioLogType.CALLBACK", "handleNavigation >> url=${url}")
        }

        /**
         * Calls both handleCustomAction overloads in turn, first with the JSONObject and then with
         * its string form. A handler that implements both therefore sees the action twice.
         */
        internal fun customAction(context: Context, id: String, type: String, payload: JSONObject, callback: IxmeRioHandlerCallback) {
            if (handler == null) {
                return
            }

            handler?.let { it.handleCustomAction(context, id, type, payload, callback) }
            handler?.let { handler -> handler.handleCustomAction(context, id, type, payload.toString(), callback)}
            logInternal("IxmeRioLogType.CALLBACK", "handleCustomAction >> id=${id}, type=${type}, payload=${payload}")
        }

        /**
         * Forwards the coupon id and callback to the handler, then logs. Without a handler nothing
         * happens.
         */
        internal fun downloadCoupon(context: Context, couponId: String, callback: IxmeRioHandlerCallback) {
            if (handler == null) {
                return
            }

            handler?.let { it.handleDownloadCoupon(context, couponId, callback) }
            logInternal("IxmeRioLogType.CALLBACK", "handleDownloadCoupon >> couponId=${couponId}")
        }

        /**
         * Reports through both onError overloads: first the code as text with the message, where a
         * null message becomes empty, then the error object itself.
         */
        internal fun onError(context: Context, error: IxmeRioCommonError) {
            if (handler == null) {
                return
            }

            handler?.let { it.onError(context, "${error.code}", error.message?:"") }
            handler?.let { it.onError(context, error) }
            logInternal("IxmeRioLogType.CALLBACK", "onError >> $error")
        }
        //endregion

        /** Hands a share from the page to the host's handler, or to the system share sheet. */
        internal fun callOnShare(context: Context, data: IxmeRioPlayerShareData) {
            // Copied to a local so the null check still holds for the call below.
            val handler = handler
            if (handler == null) {
                context.showShareDialog(data.url)
                return
            }
            handler.handleShare(context, data)
            logInternal("IxmeRioLogType.CALLBACK", "handleShare >> $data")
        }

        /**
         * Adds TAG and the type label to the message and writes it through debugIxmeRioLog.
         */
        internal fun logInternal(type: String, message: String) {
            debugIxmeRioLog("$TAG Log internal type : $type message : $message")
        }
    }

    /**
     * Calls that configure and drive the SDK, implemented here only by the companion object. The
     * default arguments on log and showPreviewPopup apply to Kotlin callers.
     */
    @Keep
    interface Input {
        fun addParameter(key: String, value: String?)

        fun close()

        fun closeDialogFragment()

        fun configure(accessKey: String)

        fun fullSize()

        fun hideDialogFragment()

        fun hidePreviewPopup()

        fun init(app: Application)

        /**
         * extra defaults to null, so Kotlin callers can leave it out.
         */
        fun log(name: String, feature: IxmeRioLog.Feature, value: String?, extra: Map<String, Any?>? = null)

        fun log(name: String, feature: IxmeRioLog.Feature, extra: Map<String, Any?>? = null)

        fun mute()

        fun play(context: Context, data: IxmeRioPlayerData)

        fun play(context: Context, campaignKey: String)

        fun play(context: Context, campaignKey: String, keepSession: Boolean)

        fun play(campaignKey: String)

        fun removeParameter(key: String)

        fun resetUser()

        /**
         * Throws when params is not the text of a JSON object.
         */
        @Throws(JSONException::class)
        fun sendCommandMessage(command: String?, params: String?)

        fun sendCommandMessage(command: String?, payload: Map<String, Any?>)

        fun setAccessKey(accessKey: String)

        fun setActionTypeOnHandleNavigation(type: ActionType)

        fun setAdId(adId: String?)

        fun setAppVersion(appVersion: String)

        fun setAuthToken(authToken: String)

        fun setAutoCloseWhenAppDestroyed(isAutoClose: Boolean)

        fun setAutoResumeVideoOnCallEnded(isResume: Boolean)

        fun setCampaignKey(campaignKey: String)

        fun setChatViewTypeface(serif: Typeface?)

        fun setChatViewTypeface(serif: Typeface?, sansSerif: Typeface?)

        fun setEnabledPictureInPictureMode(bool: Boolean)

        fun setEndpoint(endpoint: String?)

        fun setEnterPipModeOnBackPressed(value: Boolean)

        fun setHandler(handler: IxmeRioHandler)

        fun setKeepAspectOnTabletPortrait(isKeep: Boolean)

        fun setKeepPlayVideoOnHeadphoneUnplugged(isKeep: Boolean, isMuted: Boolean)

        fun setLoadingAnimation(animation: Int)

        fun setLoadingProgressColor(color: Int)

        fun setLoadingProgressColor(color: String?)

        fun setMixWithOthers(mix: Boolean)

        fun setMuteWhenPlayStart(muteWhenPlayStart: Boolean)

        fun setNextActionOnHandleNavigation(type: ActionType)

        fun setPIPRatio(pipRatio: IxmeRioPIPRatio)

        fun setPlayerScreenCaptureEnabled(isEnable: Boolean)

        fun setPreviewTransitionAnimation(activity: Activity, view: View?)

        fun setShareScheme(shareSchemeUrl: String?)

        fun setSoundFocusHandling(listener: OnAudioFocusListener?)

        fun setStatusBarTransparent(isTransparent: Boolean)

        fun setSystemBarColor(data: IxmeRioPlayerSystemBarColorData)

        fun setUiMessage(type: UiMessageType, text: Int)

        fun setUiMessage(type: UiMessageType, message: String)

        fun setUser(user: IxmeRioUser)

        fun setUser(ixmeRioUser: IxmeRioCommonUser?)

        fun setUsingLocalLanding(using: Boolean)

        fun setUtmCampaign(utmCampaign: String?)

        fun setUtmContent(utmContent: String?)

        fun setUtmMedium(utmMedium: String?)

        fun setUtmSource(utmSource: String?)

        fun setVisibleStatusBar(isVisible: Boolean)

        fun showDialogFragment()

        fun showDialogFragment(dialogFragment: DialogFragment?)

        fun showPreviewPopup(activity: Activity, data: IxmeRioPreviewData)

        /**
         * Defaults: transition and vibration on, no close button, bottom-right position.
         */
        fun showPreviewPopup(
            activity: Activity,
            accessKey: String,
            campaignKey: String,
            canTransition: Boolean = true,
            canVibrated: Boolean = true,
            useCloseButton: Boolean = false,
            position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT
        )

        fun showPreviewPopup(data: IxmeRioPreviewData)

        fun showShareDialog(intent: Intent)

        fun showShareDialog(url: String)

        fun startPictureInPicture()

        fun stopPictureInPicture()

        fun unmute()
    }

    /**
     * The read side: flags and values that the player and the host query, plus the player status
     * live data.
     */
    @Keep
    interface Output {
        fun getActionTypeOnHandleNavigation(): ActionType

        fun getAppVersion(): String?

        fun getAuthToken(): String?

        fun getNextActionOnHandleNavigation(): ActionType

        fun getPIPRatio(): IxmeRioPIPRatio

        fun getPlayerFragmentManager(): FragmentManager?

        val playerStatusLiveData: LiveData<IxmeRioPlayerStatus>

        fun getSDKVersion(): String

        fun getStatus(): Status

        fun getUiMessage(type: UiMessageType): String?

        fun intentPlay(context: Context, data: IxmeRioPlayerData): Intent

        fun isAutoCloseWhenAppDestroyed(): Boolean

        fun isAutoResumeVideoOnCallEnded(): Boolean

        fun isEnabledPictureInPictureMode(): Boolean

        fun isEnterPipModeOnBackPressed(): Boolean

        fun isKeepAspectOnTabletPortrait(): Boolean

        fun isKeepPlayVideoOnHeadphoneUnplugged(): Boolean

        fun isMixWithOthers(): Boolean

        fun isMuteVideoOnHeadphoneUnplugged(): Boolean

        fun isMuteWhenPlayStart(): Boolean

        fun isPlayerScreenCaptureEnabled(): Boolean

        /**
         * True only when the player is the top activity of one of the app's tasks.
         */
        fun isRunningPlayer(context: Context?): Boolean

        fun isShowingPreviewPopup(): Boolean

        fun isSuccessCampaignJoin(): Boolean

        fun isVisibleStatusBar(): Boolean
    }
}
