/*
 * Connects a web-based shortform player running in a WebView with native Android code in both
 * directions. The page calls onReceiveIxmerioShortsEvent, which posts the event name and payload
 * onto the UI thread into receivedShortsData. Observers that observe() registers for the
 * activity's lifecycle then parse each event and either update the public LiveData fields, call
 * IxmeRioShortform helpers or rewrite IxmeRioCommon.auth. Outgoing messages go through the two
 * companion LiveData, which every bridge's observer turns into a JavaScript call on its own
 * WebView. Nothing flows in either direction until observe() has been called with a
 * ComponentActivity.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

@Keep
class IxmeRioShortformBridgeInterface(private val webView: WebView) {
    companion object {
        /**
         * Events whose metadata.type equals this value are still dispatched below, but they are
         * not forwarded to the host's handler.onEvent.
         */
        private const val INTERNAL_MESSAGE = "INTERNAL_MESSAGE"
        private const val ACTION_CONTROL = "ACTION_CONTROL"

        /**
         * Holds the last outgoing pair of (message name, JSON payload). It lives in the companion,
         * so any code can send without a bridge reference, and each bridge observing it forwards
         * the pair to its WebView.
         */
        private val sendingShortsData = IxmeRioStaticLiveData<Pair<String, String>>()
        /**
         * Holds only a message name. Observers answer it by sending a preview request that carries
         * their WebView's current URL.
         */
        private val requestWebShortsData = IxmeRioStaticLiveData<String>()

        internal fun requestWebMessage(message: IxmeRioShortformCustomerSendingMessage) {
            requestWebShortsData.value = message.name
        }

        internal fun sendMessage(
            message: IxmeRioShortformCustomerSendingMessage,
            payload: IxmeRioShortformBaseMessage
        ) {
            // The payload is serialized here, when the message is sent, rather than later when the
            // observer delivers it.
            sendingShortsData.value = Pair(message.name, payload.toJson())
        }
    }


    /**
     * Written only by setSafety from the JavaScript callback and read only by the dispatcher in
     * observe(). The second element is the raw payload and may be null.
     */
    private val receivedShortsData = MutableLiveData<Pair<String, String?>>()
    /**
     * Each public LiveData below is set only by the dispatcher in observe(), and only after its
     * event's payload parses. A failed parse leaves the previous value in place.
     */
    val clientInitializedLiveData = MutableLiveData<IxmeRioShortformInitializedData>()
    val shortsInitializedLiveData = MutableLiveData<IxmeRioShortformMetaData>()
    val shortsPauseLiveData = MutableLiveData<IxmeRioShortformReceiveSetVideoPause>()
    val shortsMuteLiveData = MutableLiveData<IxmeRioShortformReceiveSetVideoMute>()
    val shortsSeekToLiveData = MutableLiveData<IxmeRioShortformReceiveSetVideoSeekTime>()
    /**
     * Set to true by ENABLE_SWIPE_DOWN and to false by DISABLE_SWIPE_DOWN.
     */
    val enableSwipeDownLiveData = MutableLiveData<Boolean>()
    /**
     * This field and the next two are only ever set to true. Hosts therefore react to each
     * notification, not to a change of value.
     */
    val showCommentInputLiveData = MutableLiveData<Boolean>()
    val writeCommentLiveData = MutableLiveData<Boolean>()
    val focusCommentInputLiveData = MutableLiveData<Boolean>()
    /**
     * The product half may be null, but the identifier is always present. The value is set only
     * while at least one observer is attached.
     */
    val productDataLiveData = MutableLiveData<Pair<IxmeRioShortformIdentifier, IxmeRioShortformProductData?>>()
    /**
     * Holds the banner's identifier and a non-blank scheme string.
     */
    val bannerDataLiveData = MutableLiveData<Pair<IxmeRioShortformIdentifier, String>>()

    /**
     * Returns silently for activities that are not ComponentActivity, because a LifecycleOwner is
     * needed. The webView parameter shadows the constructor property, so outgoing messages go to
     * the one passed here. Each call registers a further set of observers on the same sources.
     */
    fun observe(activity: Activity, webView: WebView) {
        if (activity !is ComponentActivity) return
        sendingShortsData.observeForBridge(activity) {
            webView.sendMessage(it.first, it.second)
        }
        // webView.url is read when the request is delivered, not when requestWebMessage was
        // called.
        requestWebShortsData.observeForBridge(activity) {
            webView.sendMessage(
                it,
                IxmeRioShortformMessageRequestShortformPreview(webView.url).toJson()
            )
        }
        receivedShortsData.observeForBridge(activity) {
            // The first element is the event as a JSON string. Text that does not parse drops the
            // event without any notice.
            val shorts = try {
                JSONObject(it.first)
            } catch (e: Exception) {
                null
            } ?: return@observeForBridge
            // An event without a string "name" is dropped as well.
            val function = try {
                shorts.getString("name")
            } catch (e: Exception) {
                null
            } ?: return@observeForBridge
            // Metadata is optional. When it is absent, the comparison below is null !=
            // INTERNAL_MESSAGE, which is true, so the event is forwarded.
            val metadata = shorts.optJSONObject("metadata")

            if (metadata?.optString("type") != INTERNAL_MESSAGE) {
                // The handler gets the raw payload before the dispatch below, so it also sees
                // names that the when has no branch for.
                IxmeRioShortform.handler.onEvent(activity, function, it.second)
            }


            // Unknown names fall through with no effect beyond the handler call above.
            when (function) {
                "REQUEST_CLIENT_VERSION" -> {
                    // Replies with the host app's versionName and a fixed string literal as the
                    // second field.
                    webView.sendMessage(
                        IxmeRioShortformPlayerSendingMessage.SEND_CLIENT_VERSION.name,
                        IxmeRioShortformMessageSendClientVersion(
                            activity.getPackageInfo().versionName,
                            "1.5.9"
                        ).toJson()
                    )
                }
                "SET_VIDEO_PAUSE" -> {
                    // Branches with a payload share this pattern: a null payload or a Gson failure
                    // returns early, and observers keep their previous value.
                    val v = it.second ?: return@observeForBridge
                    shortsPauseLiveData.value = try {
                        GsonBuilder().serializeNulls().create().fromJson<IxmeRioShortformReceiveSetVideoPause>(
                            v,
                            object : TypeToken<IxmeRioShortformReceiveSetVideoPause>() {}.type
                        )
                    } catch (e: Exception) {
                        null
                    } ?: return@observeForBridge
                }
                "SET_VIDEO_MUTE" -> {
                    val v = it.second ?: return@observeForBridge
                    shortsMuteLiveData.value = try {
                        GsonBuilder().serializeNulls().create().fromJson<IxmeRioShortformReceiveSetVideoMute>(
                            v,
                            object : TypeToken<IxmeRioShortformReceiveSetVideoMute>() {}.type
                        )
                    } catch (e: Exception) {
                        null
                    } ?: return@observeForBridge
                }
                "SET_VIDEO_SEEK_TIME" -> {
                    val v = it.second ?: return@observeForBridge
                    shortsSeekToLiveData.value = try {
                        GsonBuilder().serializeNulls().create().fromJson<IxmeRioShortformReceiveSetVideoSeekTime>(
                            v,
                            object : TypeToken<IxmeRioShortformReceiveSetVideoSeekTime>() {}.type
                        )
                    } catch (e: Exception) {
                        null
                    } ?: return@observeForBridge
                }
                "ENABLE_SWIPE_DOWN" -> {
                    enableSwipeDownLiveData.value = true
                }
                "DISABLE_SWIPE_DOWN" -> {
                    enableSwipeDownLiveData.value = false
                }
                "CLOSE" -> {
                    // CLOSE finishes the detail activity, while CLOSE_SHORTFORM_DETAIL below goes
                    // through IxmeRioShortform.close().
                    IxmeRioShortformDetailTypeBaseActivity.finish()
                }
                "CLOSE_SHORTFORM_DETAIL" -> {
                    IxmeRioShortform.close()
                }
                "PLAY_SHORTFORM_DETAIL" -> {
                    val v = it.second ?: return@observeForBridge
                    val d = try {
                        GsonBuilder().serializeNulls().create().fromJson<IxmeRioShortformMetaDataList>(
                            v,
                            object : TypeToken<IxmeRioShortformMetaDataList>() {}.type
                        )
                    } catch (e: Exception) {
                        null
                    } ?: return@observeForBridge
                    // When a collection is present, its _shortsList is rebuilt from d.shortsList
                    // as generic maps. A null shortsList gives null, and a missing collection
                    // stays null.
                    val collection =  d.shortsCollection?.let {
                        it.copy(
                            _shortsList = d.shortsList?.let { list ->
                                val cards = ArrayList<Map<String, Any>>()
                                list.forEach { shortsData ->
                                    val currentJson = Gson().toJson(shortsData)
                                    val mapData: Map<String, Any>? = try {
                                        GsonBuilder().serializeNulls().create().fromJson<Map<String, Any>>(
                                            currentJson,
                                            object : TypeToken<Map<String, Any>>() {}.type
                                        )
                                    } catch (e: Exception) {
                                        null
                                    }
                                     // Items whose conversion fails are skipped. For example, 3
                                     // items with one failing yield 2 maps.
                                     mapData?.let { map ->
                                        cards.add(map)
                                    }
                                }
                                cards
                            }
                        )
                    }
                    // Every PLAY event starts a landing with a freshly made session id. The query
                    // fields are null when collectionQuery is absent.
                    IxmeRioShortform.play(
                        activity,
                        IxmeRioShortformLandingData(
                            collection,
                            d.shorts,
                            d.collectionQuery?.shortsCollectionId,
                            d.collectionQuery?.tags,
                            d.collectionQuery?.tagSearchOperator,
                            d.collectionQuery?.brands,
                            d.collectionQuery?.skus,
                            sessionId = IxmeRioCommon.makeIxmerioSeesionId()
                        ),
                        false
                    )
                }
                "SHOW_SHORTFORM_PREVIEW" -> {
                    // A payload that fails to parse shows nothing.
                    val v = it.second ?: return@observeForBridge

                    (try {
                        GsonBuilder().serializeNulls().create().fromJson<IxmeRioShortformRelatedDataList>(
                            v,
                            object : TypeToken<IxmeRioShortformRelatedDataList>() {}.type
                        )
                    } catch (e: Exception) {
                        null
                    })?.apply {
                        IxmeRioShortform.showPreview(
                            IxmeRioShortformPreviewInternalData(
                                activity,
                                IxmeRioCommon.accessKey ?: return@observeForBridge,
                                shortsList,
                            ).apply {
                                // relatedQuery is kept both as relatedData and as the source of
                                // the referrer.
                                relatedData = relatedQuery
                                referrer = relatedQuery?.referrer
                            }
                        )
                    }
                }
                "HIDE_SHORTFORM_PREVIEW" -> {
                    IxmeRioShortformPreview.hidePopup()
                }
                "ON_CLICK_PRODUCT_BANNER" -> {
                    // The banner is emitted only when a host observes bannerDataLiveData, the
                    // scheme is not blank and shorts is present. For example, a scheme of "  " is
                    // dropped.
                    val v = it.second ?: return@observeForBridge
                    val d = try {
                        GsonBuilder().serializeNulls().create().fromJson<IxmeRioShortformBannerWrappingData>(
                            v,
                            object : TypeToken<IxmeRioShortformBannerWrappingData>() {}.type
                        )
                    } catch (e: Exception) {
                        null
                    } ?: return@observeForBridge
                    if (bannerDataLiveData.hasObservers()) {
                        d.scheme?.let { scheme ->
                            if (scheme.isNotBlank()) {
                                bannerDataLiveData.value = Pair(d.shorts ?: return@observeForBridge, scheme)
                            }
                        }
                    }
                }
                "ON_CLICK_PRODUCT_ITEM" -> {
                    val v = it.second ?: return@observeForBridge
                    val d = try {
                        GsonBuilder().serializeNulls().create().fromJson<IxmeRioShortformProductWrappingData>(
                            v,
                            object : TypeToken<IxmeRioShortformProductWrappingData>() {}.type
                        )
                    } catch (e: Exception) {
                        null
                    } ?: return@observeForBridge
                    // Without observers, the click is parsed but discarded.
                    if (productDataLiveData.hasObservers()) {
                        productDataLiveData.value = Pair(d.shorts ?: return@observeForBridge, d.product)
                    }
                }
                "ON_SHORTFORM_DETAIL_INITIALIZED" -> {
                    val v = it.second ?: return@observeForBridge
                    shortsInitializedLiveData.value = try {
                        GsonBuilder().serializeNulls().create().fromJson<IxmeRioShortformMetaData>(
                            v,
                            object : TypeToken<IxmeRioShortformMetaData>() {}.type
                        )
                    } catch (e: Exception) {
                        null
                    } ?: return@observeForBridge
                }
                "ON_CLICK_SHARE_BUTTON" -> {
                    // Share sends up to two handler calls: first the structured share data, then
                    // the URL on its own when one is present.
                    val v = it.second ?: return@observeForBridge
                    val d = try {
                        GsonBuilder().serializeNulls().create().fromJson<IxmeRioShortformShareWrappingData>(
                            v,
                            object : TypeToken<IxmeRioShortformShareWrappingData>() {}.type
                        )
                    } catch (e: Exception) {
                        null
                    } ?: return@observeForBridge
                    // Only the first card supplies the thumbnail. With no cards, the thumbnail is
                    // null.
                    val card = d.shorts?.cards?.firstOrNull()

                    IxmeRioShortform.handler.onShare(
                        activity,
                        IxmeRioShortformShareData(
                            d.shorts?.shortsId,
                            d.shorts?.srn,
                            d.shorts?.shortsDetail?.title,
                            d.shorts?.shortsDetail?.description,
                            card?.let {
                                // A normal card gives its poster, a YouTube card gives its
                                // external thumbnail, and any other kind gives null.
                                if (it.isNormal) {
                                    it.toNormal()?.poster
                                } else if (it.isYoutube) {
                                    it.toYoutube()?.externalVideoThumbnail
                                } else {
                                    null
                                }
                            })
                    )

                    d.url?.let {
                        IxmeRioShortform.handler.onShare(activity, it)
                    }

                }
                "SHOW_COMMENT_NATIVE_INPUT" -> {
                    showCommentInputLiveData.value = true
                }
                "ON_COMPLETE_SENDING_SHORTFORM_COMMENT" -> {
                    writeCommentLiveData.value = true
                }
                "ON_FOCUS_COMMENT_INPUT" -> {
                    focusCommentInputLiveData.value = true
                }
                "ON_CHANGED_USER_AUTH_WEB" -> {
                    // Merges the web's auth into the native auth one field at a time. Only
                    // non-empty values replace existing ones, so a userJWT of "" keeps the old
                    // token. If IxmeRioCommon.auth is null, it stays null.
                    val v = it.second ?: return@observeForBridge
                    (try {
                        GsonBuilder().serializeNulls().create().fromJson<IxmeRioShortformMessageOnChangedUserAuthSdk>(
                            v,
                            object : TypeToken<IxmeRioShortformMessageOnChangedUserAuthSdk>() {}.type
                        )
                    } catch (e: Exception) {
                        null
                    })?.also { data ->
                        IxmeRioCommon.auth = IxmeRioCommon.auth?.run {
                            var a = this

                            a = if (data.userJWT.isNullOrEmpty()) a else a.copy(
                                userJWT = data.userJWT
                            )
                            a = if (data.guestUid.isNullOrEmpty()) a else a.copy(
                                guestUid = data.guestUid
                            )
                            a = if (data.utmSource.isNullOrEmpty()) a else a.copy(
                                utmSource = data.utmSource
                            )
                            a = if (data.utmMedium.isNullOrEmpty()) a else a.copy(
                                utmMedium = data.utmMedium
                            )
                            a = if (data.utmCampaign.isNullOrEmpty()) a else a.copy(
                                utmCampaign = data.utmCampaign
                            )
                            a = if (data.utmContent.isNullOrEmpty()) a else a.copy(
                                utmContent = data.utmContent
                            )
                            a
                        }
                    }
                }
                "ON_SHORTFORM_CLIENT_INITIALIZED" -> {
                    // Order matters here. The raw init data is published first, then the access
                    // key is merged, then the user auth is reconciled in one direction or the
                    // other.
                    val v = it.second ?: return@observeForBridge
                    val initData = try {
                        GsonBuilder().serializeNulls().create().fromJson<IxmeRioShortformInitializedData>(
                            v,
                            object : TypeToken<IxmeRioShortformInitializedData>() {}.type
                        )
                    } catch (e: Exception) {
                        null
                    } ?: return@observeForBridge

                    clientInitializedLiveData.value = initData

                    // The existing access key wins over the one from the page. The config fetch is
                    // launched only when the resulting key is non-empty and auth was not null.
                    IxmeRioCommon.auth = IxmeRioCommon.auth?.run {
                        copy(
                            accessKey = (this.accessKey ?: initData.accessKey).also { accessKey ->
                                if (!accessKey.isNullOrEmpty()) {
                                    // The fetch runs in a new scope that is not tied to the
                                    // activity, and runCatching swallows any failure.
                                    CoroutineScope(Dispatchers.Main).launch {
                                        kotlin.runCatching {
                                            IxmeRioNetwork.getSafeShortsConfig()
                                        }
                                    }
                                }
                            }
                        )
                    }
                    // If native holds a token, or the page reports no JWT, the native values are
                    // pushed to the web. Otherwise the page's values fill in native fields. For
                    // example, an empty native token with a web JWT of "x" takes the else branch.
                    if ((!IxmeRioCommon.authToken.isNullOrEmpty() || initData.userJWT.isNullOrEmpty())) {

                            // This is the companion's sendMessage, so the message reaches every
                            // observing bridge's WebView, not only this one.
                            sendMessage(
                                IxmeRioShortformCustomerSendingMessage.ON_CHANGED_USER_AUTH_SDK,
                                IxmeRioShortformMessageOnChangedUserAuthSdk(
                                    IxmeRioCommon.authToken,
                                    IxmeRioCommon.guestUid,
                                    IxmeRioCommon.utmSource,
                                    IxmeRioCommon.utmMedium,
                                    IxmeRioCommon.utmCampaign,
                                    IxmeRioCommon.utmContent,
                                )
                            )
                    } else {
                        // Only null native fields are filled from initData. An empty-string field
                        // is kept, unlike in the ON_CHANGED_USER_AUTH_WEB branch.
                        IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(
                            userJWT = IxmeRioCommon.auth?.userJWT ?: initData.userJWT,
                            guestUid = IxmeRioCommon.auth?.guestUid ?: initData.guestUid,
                            utmSource = IxmeRioCommon.auth?.utmSource ?: initData.utmSource,
                            utmMedium = IxmeRioCommon.auth?.utmMedium ?: initData.utmMedium,
                            utmCampaign = IxmeRioCommon.auth?.utmCampaign ?: initData.utmCampaign,
                            utmContent = IxmeRioCommon.auth?.utmContent ?: initData.utmContent,
                        )
                    }

                }

            }
        }
    }

    // Static live data uses its own observation; other live data skips null values
    private fun <T> LiveData<T>.observeForBridge(
        lifecycleOwner: LifecycleOwner,
        observer: Observer<in T>
    ) {
        if (this is IxmeRioStaticLiveData) {
            observeForStatic(lifecycleOwner, observer)
        } else {
            observe(lifecycleOwner) { value ->
                value?.let { observer.onChanged(it) }
            }
        }
    }

    /**
     * The name is wrapped in single quotes, but the payload is inserted as-is, so it must be a
     * valid JavaScript expression such as a JSON object. Optional chaining makes the call do
     * nothing if the page has no message manager. The result callback is ignored.
     */
    private fun WebView.sendMessage(messageName:String, payload:String){
        evaluateJavascript("window.cloud?.ixmerio?.ExternalMessageManager?.send('$messageName', $payload)") { }
    }

    /**
     * WebView calls this from its JavaScript bridge thread, not the UI thread.
     */
    @JavascriptInterface
    fun onReceiveIxmerioShortsEvent(ixmerioEvent: String, eventData: String?) {
        setSafety(receivedShortsData, Pair(ixmerioEvent, eventData))
    }

    private fun <T> setSafety(liveData: MutableLiveData<T>, data: T) {
        // Posting moves setValue onto the view's UI thread, as LiveData requires. Events are
        // queued in arrival order.
        webView.post {
            liveData.value = data
        }
    }
}
