/*
 * Shows a full-screen transparent dialog around a chat input view, animates the input in after
 * showing, and reports keyboard and input positions to the listener. A layout listener on the
 * decor view infers the keyboard state from changes to its bottom edge: growth after the first
 * measurement means the keyboard closed, which dismisses the dialog when it is cancelable. The
 * dialog also dismisses when the owning lifecycle pauses, on touch if cancelable, and on back.
 * show attaches the layout and lifecycle observers and dismiss detaches them.
 */
package cloud.ixmerio.sdk.common.chat

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionSet
import androidx.transition.TransitionManager

import sk.com.talsavia.R
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioChatInputDialog(private val context: Context, private val listener: Listener) :
    Dialog(context) {

    interface Listener {
        val messageCallback: (String) -> Unit
        fun onShowKeyboard(keyboardTop: Int, inputViewTop: Int)
    }

    /**
     * Mirrors setCancelable so that the back, touch and keyboard handlers can read it.
     */
    private var isCancelable = true
    private var isShownKeyboard = false
    /**
     * Stays zero until the first layout callback and is reset in onStop, so the first layout after
     * reopening counts as keyboard shown rather than hidden.
     */
    private var screenHeight = 0
    /**
     * The first layout sets this to the screen height, and later layouts set it to the decor
     * view's bottom; the reported input top is this value minus the input height.
     */
    private var keyboardTop = 0
    private var isLandscapeVideo = false

    private val lifecycleObserver = LifecycleEventObserver { source, event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> dismiss()
            else -> {}
        }
    }

    private val inputView by lazy {
        findViewById<IxmeRioChatInputView>(R.id.inputView)
    }

    init {
        setContentView(R.layout.dialog_chat_input_ixmerio)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.run {
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            attributes?.windowAnimations = R.style.ixmerio_chat_input_dialog_popup_style
        }

        (context as? LifecycleOwner)?.lifecycle?.addObserver(lifecycleObserver)
    }

    private fun inputHeight() = inputView.height

    fun setHint(value: String) {
        inputView.setHint(value)
    }

    fun setMaxLength(value: Int) {
        inputView.setMaxLength(value)
    }

    fun setLandscapeVideo(isLandscapeVideo: Boolean = false) {
        this.isLandscapeVideo = isLandscapeVideo
    }

    fun setSendBtnText(value: String) {
        inputView.setSendBtnText(value)
    }

    fun clear() {
        inputView.clear()
    }

    override fun dismiss() {
        try {
            super.dismiss()
            window?.decorView?.removeOnLayoutChangeListener(layoutChangeListener)
            (context as? LifecycleOwner)?.lifecycle?.removeObserver(lifecycleObserver)

            // Hiding the input lets the next show animate it from GONE to VISIBLE.
            inputView.visibility = View.GONE
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }

    }

    override fun show() {
        try {
            super.show()
            inputView.show()
            inputView.update(isLandscapeVideo)
            window?.decorView?.addOnLayoutChangeListener(layoutChangeListener)
            (context as? LifecycleOwner)?.lifecycle?.addObserver(lifecycleObserver)

            (context as? LifecycleOwner)?.lifecycleScope?.launch {
                delay(200)
                TransitionSet().apply {
                    addTransition(Fade())
                    addTransition(Slide(Gravity.TOP))
                    addTarget(inputView)
                }.also {
                    (window?.decorView as? ViewGroup)?.let { root ->
                        TransitionManager.beginDelayedTransition(root, it)
                    }
                    // This is set after beginDelayedTransition so the change to visible runs the
                    // fade and slide on the input.
                    inputView.visibility = View.VISIBLE
                }
            }

        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        inputView.setOnSendMessageListener(listener.messageCallback)
        // When the input's height changes, the position is reported again from the last
        // keyboardTop, so the reported input top follows the input as it grows.
        inputView.setOnHeightChangeListener { height ->
            listener.onShowKeyboard(screenHeight, keyboardTop - height)
        }
    }

    override fun onBackPressed() {
        // Back dismisses unless the dialog is non-cancelable while the keyboard is up, and super
        // still runs afterwards.
        if (isCancelable || !isShownKeyboard) {
            dismiss()
        }
        super.onBackPressed()
    }

    override fun onStop() {
        super.onStop()
        // Resetting to zero stops the first layout of the next show from being read as the
        // keyboard closing.
        screenHeight = 0
    }

    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)
        isCancelable = flag
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isCancelable) {
            dismiss()
        }
        return super.onTouchEvent(event)
    }

    // The decor view grows back when the keyboard is hidden
    private val layoutChangeListener =
        View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->

            if (bottom > oldBottom && screenHeight != 0) {
                // The bottom grew after a measurement was taken, so the keyboard has closed.
                isShownKeyboard = false

                if (isCancelable) {
                    dismiss()
                }
            } else {
                isShownKeyboard = true
                screenHeight = context.resources.displayMetrics.heightPixels
                // Example: on the first layout keyboardTop is 0 and becomes a 2000 screen height.
                // On a later layout with bottom 1200 it becomes 1200, and with a 150 input height
                // 1050 is reported.
                keyboardTop = if (keyboardTop == 0) screenHeight else bottom
                listener.onShowKeyboard(screenHeight, keyboardTop - inputHeight())

            }

        }

}
