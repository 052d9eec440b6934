/*
 * Base screen for a full-screen swipe feed of short-form videos, where subclasses supply init()
 * and this class connects the feed view to a comment input dialog, the volume keys, host callbacks
 * and a shared close signal. onCreate lays out the screen, can show a preview bitmap for a shared
 * element transition and delay init() behind it, then subscribes to the feed view's LiveData
 * streams. Clicks, errors and lifecycle events are forwarded to IxmeRioShortform.handler and
 * IxmeRioShortformBridgeInterface. Shared state lives in IxmeRioShortform (transition bitmap, bar
 * colors, handler) and in the companion's closeLiveData.
 */
package cloud.ixmerio.sdk.shorts

import sk.com.talsavia.R
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.chat.IxmeRioCommentInputDialog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.extension.throttleFirst
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import com.bumptech.glide.Glide
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class IxmeRioShortformDetailTypeBaseActivity : IxmeRioBaseActivity() {
    abstract fun init()
    /**
     * Lazy lookups like this one and fullSwipeFeedView resolve against the content view, so they
     * must not be touched before setContentView runs in onCreate.
     */
    private val transitionImageView by lazy {
        findViewById<ImageView>(R.id.activityShortsDetailSwipeFeedTransitionImage)
    }
    protected val fullSwipeFeedView by lazy {
        findViewById<IxmeRioShortformDetailTypeView>(R.id.activityShortsDetailSwipeFeedView)
    }


    companion object {

        /**
         * Held in the companion, so one instance is shared by every open detail screen, and each
         * screen subscribes to it in onCreate.
         */
        private val closeLiveData = IxmeRioStaticLiveData<Boolean>()

        // Closes any open detail screen; may be called from any thread.
        fun finish() {
            if (Looper.myLooper() == Looper.getMainLooper()){
                closeLiveData.value = true
            }
            else {
                closeLiveData.postValue(true)
            }
        }
    }

    /**
     * The dialog is shown through a throttleFirst wrapper bound to lifecycleScope, so rapid
     * repeated show requests from the feed view are filtered before reaching the dialog.
     */
    private val showCommentInput: (Unit) -> Unit =
        throttleFirst(coroutineScope = lifecycleScope){ _: Unit ->
            debugIxmeRioLog("SHOW_CHAT_INPUT")
            commentInputDialog.show()
        }

    private val sendComment: (String) -> Unit =
        throttleFirst(coroutineScope = lifecycleScope){text: String ->
            debugIxmeRioLog("SEND_COMMENT")
            fullSwipeFeedView.sendComment(text)
        }

    /**
     * First touched in onCreate when its lifecycle observer is registered, so the dialog exists
     * before any feed observer can call show, requestFocus or clear on it.
     */
    private val commentInputDialog by lazy {
        val chatInputDialog = IxmeRioCommentInputDialog(this, object :
            IxmeRioCommentInputDialog.Listener {
            override fun dismiss() {
                fullSwipeFeedView.shownCommentInputLiveData(false)
            }

            override fun show() {
                fullSwipeFeedView.shownCommentInputLiveData(true)
            }

            override fun onShowKeyboard(height:Int) {
                fullSwipeFeedView.setKeyboardHeight(height)
            }

            override fun onHideKeyboard() {
                fullSwipeFeedView.setKeyboardHeight(0)
            }

            override val messageCallback: ((String) -> Unit)
                get() = sendComment

            override fun onGetInputHeight(height: Int) {
                fullSwipeFeedView.setCommentInputHeight(height)
            }
        })
        // A dismissal also resets the feed's keyboard height to 0, covering a close that does not
        // go through onHideKeyboard.
        chatInputDialog.setOnDismissListener {
            fullSwipeFeedView.setKeyboardHeight(0)
        }
        chatInputDialog.setHint(getString(R.string.ixmerio_comment_hint))
        chatInputDialog.setSendBtnText(getString(R.string.ixmerio_comment_send))
        chatInputDialog
    }

    private val videoUnmutedCallback: (Unit) -> Unit =
        {
            fullSwipeFeedView.setMuted(false)
        }

    /**
     * Mutes only when the music stream volume reads 0, so pressing volume down while sound is
     * still audible leaves playback unmuted.
     */
    private val videoMutedCallback: (Unit) -> Unit =
        {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            audioManager?.let {
                if (it.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    fullSwipeFeedView.setMuted(true)
                }
            }
        }

    // Built once, so repeated key events share one throttle window.
    private val throttledVideoUnmuted by lazy { throttleFirst(300L, lifecycleScope, videoUnmutedCallback) }
    private val throttledVideoMuted by lazy { throttleFirst(300L, lifecycleScope, videoMutedCallback) }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // A null event yields a Boolean subject, which matches neither key code, so nothing is
        // muted or unmuted before the superclass handles the event.
        when (event?.keyCode ?: super.dispatchKeyEvent(event)) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (event?.action == KeyEvent.ACTION_DOWN) {
                    throttledVideoUnmuted.invoke(Unit)
                }
            }

            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // Volume up acts on key down but volume down acts on key up, so the mute check
                // reads the stream volume at release.
                if (event?.action == KeyEvent.ACTION_UP) {
                    throttledVideoMuted.invoke(Unit)
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_short_form_detail_swipe_ixmerio)
        lifecycle.addObserver(commentInputDialog.lifecycleObserver)

        // The bitmap is consumed and cleared below, so only the first screen opened after it was
        // set shows the preview.
        val bitmap = IxmeRioShortform.transitionBitmap
        if (bitmap != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                transitionImageView.transitionName = getString(R.string.ixmerio_transition_preview)
            }
            transitionImageView.visibility = View.VISIBLE
            // Tablets fit the whole image and phones crop to fill, matching the Glide request
            // built next.
            transitionImageView.scaleType = if (isTablet()) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            val requestBuilder = Glide.with(this).load(bitmap).let {
                if (isTablet()){
                    it.fitCenter()
                }else{
                    it.centerCrop()
                }
            }
            requestBuilder.into(transitionImageView)
            IxmeRioShortform.transitionBitmap = null
            // Let the shared element transition settle before loading and revealing the feed.
            lifecycleScope.launch {
                // Timeline from launch: init() runs at 400 ms, and at 1000 ms the transition name
                // is cleared and the feed gets its black background.
                delay(400L)
                init()
                delay(600L)
                if (Build.VERSION.SDK_INT >= 21) {
                    transitionImageView.transitionName = null
                }
                fullSwipeFeedView.setBackgroundColor(Color.BLACK)
            }
        } else {
            // Without a preview the same steps run at once, with no delay.
            init()
            if (Build.VERSION.SDK_INT >= 21) {
                transitionImageView.transitionName = null
            }
            fullSwipeFeedView.setBackgroundColor(Color.BLACK)
        }

        // The preview is hidden 300 ms after the first video is ready, and only if it was shown.
        fullSwipeFeedView.setVideoInitializedListener {
            if (transitionImageView.visibility == View.VISIBLE) {
                lifecycleScope.launch {
                    delay(300L)
                    transitionImageView.visibility = View.GONE
                }
            }
        }
        // A color of -1 leaves the window's own bar color unchanged.
        if (IxmeRioShortform.systemBarColorData.statusBarColor != -1 && Build.VERSION.SDK_INT >= 21){
            window.statusBarColor = IxmeRioShortform.systemBarColorData.statusBarColor
        }
        if (IxmeRioShortform.systemBarColorData.navigationBarColor != -1 && Build.VERSION.SDK_INT >= 21){
            window.navigationBarColor = IxmeRioShortform.systemBarColorData.navigationBarColor
        }
        fullSwipeFeedView.isVisibleBackButton = true
        fullSwipeFeedView.handler = (object : IxmeRioShortformBaseTypeHandler() {
            override fun onError(context: Context, error: IxmeRioCommonError) {
               IxmeRioShortform.handler.onError(context,error)
            }

        })
        fullSwipeFeedView.initializeSuccessLiveData.observe(this){ feedData->
            IxmeRioShortform.handler.onEvent(this, "DETAIL_ON_PLAYER_SHOW", IxmeRioShortformMessageEmpty().toJson())
            // The shown event carries the srn of the first item, or null when the list is empty or
            // missing.
            IxmeRioShortformBridgeInterface.sendMessage(IxmeRioShortformCustomerSendingMessage.ON_CHANGED_SHORTFORM_DETAIL_PLAYER_SHOWN, IxmeRioShortformMessagePlayerShown(feedData.shortsList?.firstOrNull()?.srn, true))
            // With nothing to play, the preview would otherwise stay on screen, because the
            // video-initialized listener would never hide it.
            if (feedData.shortsList.isNullOrEmpty()) {
                transitionImageView.visibility = View.GONE
            }

        }
        fullSwipeFeedView.initializeErrorLiveData.observe(this){
            finish()
        }
        // A companion finish() call from anywhere closes this screen through this observer.
        closeLiveData.observeForStatic(this, 50L) {
            finish()
        }
        fullSwipeFeedView.enableSwipeDownLiveData.observe(this){
            if (it == null){
                return@observe
            }
            fullSwipeFeedView.setSwipeEnable(it)
        }

        fullSwipeFeedView.showCommentInputLiveData.observe(this){
            if (it == null){
                return@observe
            }
            // Only true opens the input; false is ignored here because the dialog's own listener
            // reports its hidden state.
            if (it == true){
                showCommentInput.invoke(Unit)
            }
        }

        fullSwipeFeedView.focusCommentInputLiveData.observe(this){
            if (it == null){
                return@observe
            }
            commentInputDialog.requestFocus()
        }
        fullSwipeFeedView.writeCommentLiveData.observe(this){
            if (it == null){
                return@observe
            }
            commentInputDialog.clear()
        }
        fullSwipeFeedView.productDataLiveData.observe(this){
            if (it == null){
                return@observe
            }
            val identifier = it.first
            val productData = it.second
            val handler = IxmeRioShortform.handler
            // With no product listener registered, or a null product, the click is dropped.
            handler.onClickProductListener?.let { listener ->
                if (productData == null){
                    return@observe
                }
                listener.onClick(identifier,productData)
            }
        }

        fullSwipeFeedView.bannerDataLiveData.observe(this){
            if (it == null){
                return@observe
            }
            val identifier = it.first
            val banner = it.second
            val handler = IxmeRioShortform.handler
            handler.onClickBannerListener?.let { listener ->
                if (banner == null){
                    return@observe
                }
                listener.onClick(identifier,banner)
            }
        }
        IxmeRioShortform.handler.onCreate()
        // A screen recreated from saved state closes itself instead of rebuilding the feed.
        if (savedInstanceState != null){
            finish()
        }
    }

    override fun onBackPressed() {
        // With an empty feed, back closes the screen as usual; otherwise the feed view handles
        // back itself.
        if (fullSwipeFeedView.getShortsList().isEmpty()) {
            super.onBackPressed()
        } else {
            fullSwipeFeedView.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        IxmeRioShortform.handler.onEvent(this, "DETAIL_ON_PLAYER_DISMISS", IxmeRioShortformMessageEmpty().toJson())
        IxmeRioShortform.handler.onDestroy()
        // getOrNull keeps an out-of-range current index from throwing; the dismissal message then
        // carries a null srn.
        IxmeRioShortformBridgeInterface.sendMessage(IxmeRioShortformCustomerSendingMessage.ON_CHANGED_SHORTFORM_DETAIL_PLAYER_SHOWN, IxmeRioShortformMessagePlayerShown(fullSwipeFeedView.getShortsList().getOrNull(fullSwipeFeedView.getCurrentIndex())?.srn, false))
    }
}
