/*
 * Hosts a chat input view in a full-screen, transparent, non-cancelable dialog and relays its
 * state to a Listener. A layout-change listener on the decor view detects the soft keyboard and
 * reports its height or its hiding. A one-shot global layout listener records screen height and
 * reports the input height. show() notifies the listener, attaches the layout listener and reveals
 * the input with a delayed transition, and dismiss() undoes this.
 */
package cloud.ixmerio.sdk.common.chat

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import sk.com.talsavia.R
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioCommentInputDialog(
    private val context: Context,
    private val listener: Listener
) : Dialog(context, R.style.IxmeRioSDKCommentDialog) {

    /**
     * Set and cleared by layoutChangeListener; it decides whether back press and touch-down only
     * close the keyboard.
     */
    private var isShownKeyboard = false
    private var keyboardHeight = 0
    /**
     * Zero until the first global layout set up in onCreate, which keeps keyboard detection off
     * until then.
     */
    private var screenHeight: Int = 0
    private var isLandscapeVideo = false
    private val inputView by lazy { findViewById<IxmeRioChatInputView>(R.id.inputView) }

    private val layoutChangeListener = View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->

        val displayMetrics = context.resources.displayMetrics
        val height = displayMetrics.heightPixels
        // Counts as keyboard shown only when the decor bottom moves up after a real earlier
        // layout; screenHeight stays 0 until the first global layout. A layout change that moves
        // the decor bottom down reports the keyboard as hidden.
        if (bottom < oldBottom && screenHeight != 0 && oldBottom != 0) {
            isShownKeyboard = true
            // Display height minus the new decor bottom: heightPixels 2400 with the bottom
            // shrinking to 1500 gives 900.
            keyboardHeight = height - bottom
            listener.onShowKeyboard(keyboardHeight)
        } else if (bottom > oldBottom) {
            isShownKeyboard = false
            listener.onHideKeyboard()
        }
    }

    interface Listener {
        val messageCallback: ((text: String) -> Unit)?
        fun show()
        fun dismiss()
        fun onShowKeyboard(keyboardHeight: Int)
        fun onHideKeyboard()
        fun onGetInputHeight(inputHeight: Int)
    }

    /**
     * Dismisses the dialog when a lifecycle it is added to reaches ON_DESTROY.
     */
    val lifecycleObserver = LifecycleEventObserver { source, event ->
        if (event == Lifecycle.Event.ON_DESTROY)
            dismiss()
    }

    init {
        setCancelable(false)
        setContentView(R.layout.dialog_chat_input_ixmerio)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // The keyboard stays closed when the window appears; requestFocus opens it.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        window?.attributes?.windowAnimations = R.style.ixmerio_chat_input_dialog_popup_style
    }

    fun clear() {
        inputView.clear()
    }

    override fun dismiss() {
        try {
            super.dismiss()
            listener.dismiss()
            // show adds this listener every time, so removing it here keeps repeated show/dismiss
            // cycles from stacking listeners.
            window?.decorView?.removeOnLayoutChangeListener(layoutChangeListener)
            inputView.visibility = View.GONE
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A touch-down while the keyboard is shown closes it; the event is still passed on below.
        if (ev.action == MotionEvent.ACTION_DOWN && isShownKeyboard)
            inputView.getInputMethodManager().hideSoftInputFromWindow(inputView.windowToken, 0)

        // Every touch also goes to a host Activity before the dialog handles it itself.
        if (context is Activity) {
            context.dispatchTouchEvent(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onBackPressed() {
        // The first back press only closes an open keyboard; a press with the keyboard hidden
        // cancels the dialog.
        if (isShownKeyboard)
            inputView.getInputMethodManager().hideSoftInputFromWindow(inputView.windowToken, 0)
        else {
            this.cancel()
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inputView.setOnSendMessageListener(listener.messageCallback)
        // Re-sends the last stored keyboardHeight whenever the input view's height changes.
        inputView.setOnHeightChangeListener {
            listener.onShowKeyboard(keyboardHeight)
        }
        inputView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                screenHeight = context.resources.displayMetrics.heightPixels
                // The listener stays registered, refreshing screenHeight, until a layout gives the
                // input a non-zero height; that height is reported once.
                if (screenHeight != 0 && getInputHeight() != 0) {
                    listener.onGetInputHeight(getInputHeight())
                    inputView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })
    }

    fun requestFocus() {
        inputView.requestFocus()
        // Opening the keyboard moves the decor bottom, so layoutChangeListener then reports its
        // height.
        inputView.getInputMethodManager().showSoftInput(inputView, 0)
    }

    fun setHint(hint: String) {
        inputView.setHint(hint)
    }

    /**
     * Read in show(), so it must be set before show to take effect.
     */
    fun setLandscapeVideo(isLandscapeVideo: Boolean = false) {
        this.isLandscapeVideo = isLandscapeVideo
    }

    fun setMaxLength(maxLength: Int) {
        inputView.setMaxLength(maxLength)
    }

    fun setSendBtnText(text: String) {
        inputView.setSendBtnText(text)
    }

    override fun show() {
        try {
            super.show()
            listener.show()
            inputView.show()
            inputView.update(isLandscapeVideo)
            window?.decorView?.addOnLayoutChangeListener(layoutChangeListener)

            // The delayed reveal runs in the owner's lifecycleScope, so it is cancelled if that
            // scope ends first.
            if (context is LifecycleOwner) {
                (context as LifecycleOwner).lifecycleScope.launch {
                    // Waits 200 ms, then animates only the input view with a fade plus a slide
                    // from the top.
                    delay(200)
                    val transition = TransitionSet()
                    transition.addTransition(Fade())
                    transition.addTransition(Slide(Gravity.TOP))
                    transition.addTarget(inputView)
                    (inputView.parent as? ViewGroup)?.let { TransitionManager.beginDelayedTransition(it, transition) }
                    inputView.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    fun getInputHeight(): Int {
        return inputView.height
    }

}
