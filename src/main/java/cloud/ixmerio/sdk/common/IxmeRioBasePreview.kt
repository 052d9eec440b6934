/*
 * Shows one floating preview window at a time over an activity and lets the user drag it, tap it
 * or drag it off screen to close it. innerShowPopup wraps a caller-supplied view in a PopupWindow
 * and places it in one of four corner slots. It ties the window to the activity's lifecycle and
 * keyboard and installs a touch listener that drags the window, snaps it toward a side on release
 * and treats short touches as taps. All state lives in the companion object, so each show call
 * replaces the previous window, keyboard listener and lifecycle observer. positionX and positionY
 * are the shared window position that the drag, keyboard and snap code all read and write, and
 * innerHidePopup tears everything down.
 */
package cloud.ixmerio.sdk.common

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.common.utils.IxmeRioKeyboardVisibilityUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds no instance state; every member is in the companion object.
 */
@Keep
class IxmeRioBasePreview {

    companion object {
        /**
         * Only one popup exists at a time. It is replaced on each show and not set to null on
         * hide, so isShowing reports the state of the last window.
         */
        private var popupWindow: PopupWindow? = null
        /**
         * Holds either the delayed tap action or the edge-snap animation, and a new touch down
         * cancels whichever is running.
         */
        internal var pastedSidePreviewJob: Job? = null
        private var keyboardUtil: IxmeRioKeyboardVisibilityUtil? = null
        /**
         * Kept so the next show call can remove it before adding a new observer.
         */
        private var lifecycleObserver: LifecycleObserver? = null
        /**
         * Current top-left of the popup in window coordinates. The drag, keyboard and snap code
         * all write it and read it back.
         */
        @JvmStatic
        var positionX: Int = 0
        @JvmStatic
        var positionY: Int = 0
        /**
         * Size passed to the last show call. Every later update reuses it, so moving the window
         * never resizes it.
         */
        @JvmStatic
        var fixedWidth: Int = 0
        @JvmStatic
        var fixedHeight: Int = 0

        /**
         * URLs of the shown preview, compared by content to skip a repeated show. The popup's
         * dismiss override empties it.
         */
        internal val currentVideoUrls = mutableListOf<String>()

        @JvmStatic
        fun isShowing() = popupWindow?.isShowing ?: false


        /**
         * Runs on destroy, on a release outside the drag limits, and after a tap when auto close
         * is on. Dismissing also fires the dismiss listener and empties currentVideoUrls through
         * the override.
         */
        @JvmStatic
        fun innerHidePopup() {
            keyboardUtil?.detachKeyboardListeners()
            keyboardUtil = null
            pastedSidePreviewJob?.cancel()
            popupWindow?.dismiss()
        }

        /**
         * Gives one short pulse when a drag first leaves the allowed area. On API 26 and up it is
         * a one-segment waveform at amplitude 50 on the 1 to 255 scale, not repeated. Older
         * devices get a pattern with no initial wait, and a null vibrator makes this a no-op.
         */
        private fun vibrate(context: Context) {
            val duration = 15L // 진동 지속 시간 (밀리초)

            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(
                    VibrationEffect.createWaveform(
                        longArrayOf(duration),
                        intArrayOf(50), // 진동 강도 설정
                        -1
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(longArrayOf(0, duration), -1)
            }
        }


        /**
         * Replaces any current preview with a new one built on _innerView. The callbacks let the
         * caller react to resume, pause, tap and dismiss.
         */
        @JvmStatic
        fun innerShowPopup(
            activity: Activity,
            height: Int,
            width: Int,
            videoUrls: List<String>,
            marginTop: Int,
            marginBottom: Int,
            marginLeft: Int,
            marginRight: Int,
            isAutoClosed: Boolean = true,
            vibratedEnabled: Boolean = true,
            swipeOutDisable: Boolean = true,
            position : IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
            listener: View.OnClickListener? = null,
            _innerView: View,
            _innerInitialize: (PopupWindow?) -> Unit,
            _innerOnResumeAction: () -> Unit,
            _innerOnPauseAction: () -> Unit,
            _innerClickAction: () -> Unit,
            _innerDismissAction: () -> Unit
        ) {

            // List equality compares elements in order, so showing the same URLs again does
            // nothing. An empty list while nothing is shown also returns here.
            if(currentVideoUrls == videoUrls) return


            pastedSidePreviewJob?.cancel()
            // Dismissing before refilling the list matters: the dismiss override clears
            // currentVideoUrls, so running it after addAll would erase the new URLs. It also fires
            // the old window's dismiss action.
            popupWindow?.dismiss()

            currentVideoUrls.clear()
            currentVideoUrls.addAll(videoUrls)

            // The last argument makes the window not focusable, so it does not take input focus
            // from the activity.
            popupWindow = object : PopupWindow(
                _innerView,
                width,
                height,
                false
            ) {
                // The list is cleared first, so a later show with the same URLs is not blocked.
                // The real dismiss runs at once, also while the activity is finishing, and drops
                // any exception. The dismiss listener fires only when super.dismiss runs.
                override fun dismiss() {
                    currentVideoUrls.clear()
                    try {
                        super.dismiss()
                    } catch (e: Exception) {
                    }
                }

                // Nothing is shown for a finishing activity. An error from showing clears the
                // URL list, so the same URLs can be shown again.
                override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
                    if(activity.isFinishing) return
                    (activity as? LifecycleOwner)?.lifecycleScope?.launch{
                        // The show runs in the activity's lifecycleScope. If the activity is not a
                        // LifecycleOwner, no coroutine starts and the window is not shown.
                        try {
                            super.showAtLocation(parent, gravity, x, y)
                        } catch (e: Exception) {
                            currentVideoUrls.clear()
                        }
                    }
                }
            }.also{
                // With clipping off, the window can sit partly outside the screen while it is
                // dragged.
                it.isClippingEnabled = false
                it.setOnDismissListener {
                    _innerDismissAction()
                }
            }

            // Only the observer from the previous call is removed, and only from the activity
            // passed now.
            lifecycleObserver?.let { (activity as? LifecycleOwner)?.lifecycle?.removeObserver(it) }
            // Resume and pause are forwarded to the caller's actions, and destroy hides the popup
            // and its keyboard listeners.
            val eventObserver = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        _innerOnResumeAction()
                    }

                    Lifecycle.Event.ON_PAUSE -> {
                        _innerOnPauseAction()
                    }

                    Lifecycle.Event.ON_DESTROY -> {
                        innerHidePopup()
                    }

                    else -> {
                        //Nothing to do
                    }
                }
            }
            (activity as? LifecycleOwner)?.lifecycle?.addObserver(eventObserver)
            lifecycleObserver = eventObserver

            // These locals are captured by the touch listener and the keyboard callbacks and last
            // for this show only. moveCorrectionFactor holds the last nonzero keyboard height and
            // raises the lower drag and snap limit while the keyboard is open.
            var startX = -1f
            var startY = -1f
            var isRealMoving = false
            var moveCorrectionFactor = 0

            fixedWidth = width
            fixedHeight = height
            // These start at the slot chosen by the position config. For example, for a right
            // position with width 1080, fixedWidth 300 and marginRight 20, positionX is 760. The
            // keyboard callbacks restore to these values.
            positionX =
                if (position == IxmeRioPreviewPositionConfig.TOP_LEFT || position == IxmeRioPreviewPositionConfig.BOTTOM_LEFT) marginLeft
                else _innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight
            // Example for a bottom slot: heightPixels 2200, fixedHeight 400, notch 0 and
            // marginBottom 20 give 1780.
            positionY =
                if (position == IxmeRioPreviewPositionConfig.TOP_LEFT || position == IxmeRioPreviewPositionConfig.TOP_RIGHT) activity.getStatusBarHeight() + marginTop
                else _innerView.resources.displayMetrics.heightPixels - fixedHeight + activity.getNotchHeight() - marginBottom

            // Read once here, and the later keyboard, drag and snap checks reuse this value.
            val statusBarHeight = activity.getStatusBarHeight()


            // The previous util's listeners are detached first, so only one set reacts to keyboard
            // changes.
            keyboardUtil?.detachKeyboardListeners()
            keyboardUtil = null
            if (keyboardUtil == null) {
                // The first callback handles a keyboard of nonzero height and lifts the window
                // above it when there is room. The second callback restores the stored position
                // and clears the keyboard correction.
                val util = IxmeRioKeyboardVisibilityUtil(activity.window, { keyboardHeight, visibleHeight ->
                    if (keyboardHeight != 0) {
                        // Example: positionY 1780, keyboardHeight 900 and fixedHeight 400 give
                        // 1780 - 900 + 200 = 1080, above a status bar of 80, so the window moves
                        // to visibleHeight - 400 - marginBottom. Otherwise it stays at positionY.
                        // positionY itself is left unchanged, which lets the second callback
                        // restore it.
                        val isInWindowRange = positionY - keyboardHeight + fixedHeight / 2 > statusBarHeight

                        popupWindow?.update(
                            positionX,
                            if (isInWindowRange) visibleHeight - fixedHeight - marginBottom else positionY,
                            fixedWidth,
                            fixedHeight
                        )

                        moveCorrectionFactor = keyboardHeight
                    }

                }, {
                    popupWindow?.update(positionX, positionY, fixedWidth, fixedHeight)
                    moveCorrectionFactor = 0
                })
                (activity as? LifecycleOwner)?.lifecycle?.addObserver(util.lifecycleObserver)
                util.attachKeyboardListeners()
                keyboardUtil = util
            }


            // position sets the first placement and the starting positionX and positionY above,
            // which keyboard updates use.
            when(position){
                // The x and y in each branch match the positionX and positionY computed above for
                // the same slot.
                IxmeRioPreviewPositionConfig.TOP_LEFT->{
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        marginLeft,
                        statusBarHeight + marginTop
                    )
                }

                IxmeRioPreviewPositionConfig.TOP_RIGHT->{
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        _innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight,
                        statusBarHeight + marginTop
                    )
                }

                IxmeRioPreviewPositionConfig.BOTTOM_LEFT->{
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        marginLeft,
                        _innerView.resources.displayMetrics.heightPixels - fixedHeight + activity.getNotchHeight() - marginBottom
                    )
                }

                IxmeRioPreviewPositionConfig.BOTTOM_RIGHT->{
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        _innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight,
                        _innerView.resources.displayMetrics.heightPixels - fixedHeight + activity.getNotchHeight() - marginBottom
                    )
                }
            }

            // Drag limits, set on the first touch down from the display size at that moment. For
            // example, width 1080 and fixedWidth 300 give maxX 780.
            var maxX = -1
            var maxY = -1

            _innerView.setOnTouchListener(object : View.OnTouchListener {
                private var dx = 0f
                private var dy = 0f
                // canClicked becomes true once the finger has moved 10 px or more from the down
                // point on either axis. While it stays false, a release counts as a tap.
                var canClicked = false
                // Set while the dragged position is outside the limits, and a release then hides
                // the popup.
                var isCanceledFlag = false
                // Touch point inside the view. Subtracting it from the raw coordinates gives the
                // window's top-left.
                var startEventX = 0f
                var startEventY = 0f

                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    // A null view or event is consumed and ignored.
                    val realView = v ?: return true
                    val realEvent = event ?: return true
                    when (realEvent.action) {
                        MotionEvent.ACTION_DOWN -> {
                            if (maxX < 0 || maxY < 0) {
                                maxX = _innerView.resources.displayMetrics.widthPixels - fixedWidth
                                maxY =
                                    _innerView.resources.displayMetrics.heightPixels - fixedHeight
                            }
                            startEventX = realEvent.x
                            startEventY = realEvent.y
                            startX = realEvent.rawX
                            startY = realEvent.rawY
                            // The first down records the window's top-left from raw coordinates. A
                            // down while isRealMoving is still true stores the offset from the
                            // current position instead.
                            if (!isRealMoving) {
                                positionX = realEvent.rawX.toInt() - startEventX.toInt()
                                positionY = realEvent.rawY.toInt() - startEventY.toInt()
                                isRealMoving = true
                            } else {
                                dx =
                                    positionX - realEvent.rawX
                                dy =
                                    positionY - realEvent.rawY
                            }
                            canClicked = false
                            // A new touch stops a pending tap action or snap animation, so neither
                            // fights the drag.
                            pastedSidePreviewJob?.cancel()
                            pastedSidePreviewJob = null
                        }

                        MotionEvent.ACTION_MOVE -> {


                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                //화면 멀티 윈도우인 상태는 움직임 조작 백지화하기
                                if (activity.isInMultiWindowMode) return true
                            }



                            (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                // Each move event starts a coroutine on the lifecycle scope. The
                                // window follows only once canClicked is true, which is set at the
                                // end of this block. So the first move past the threshold moves
                                // the window only from the next move on.
                                positionX = realEvent.rawX.toInt() - startEventX.toInt()
                                positionY = realEvent.rawY.toInt() - startEventY.toInt()

                                if (canClicked) {
                                    popupWindow?.update(
                                        positionX,
                                        positionY,
                                        fixedWidth,
                                        fixedHeight
                                    )
                                }

                                if (swipeOutDisable) {
                                    // The allowed area runs from 0 to maxX in x, and in y from
                                    // statusBarHeight to maxY plus the notch minus the keyboard
                                    // height. Leaving it dims the view and vibrates once, on the
                                    // first move out.
                                    if (positionX < 0 || positionX > maxX || positionY < statusBarHeight || positionY > maxY + activity.getNotchHeight() - moveCorrectionFactor
                                    ) {
                                        if (!isCanceledFlag && vibratedEnabled) {
                                            vibrate(_innerView.context)
                                        }
                                        _innerView.alpha = 0.5f
                                        isCanceledFlag = true

                                    } else {
                                        _innerView.alpha = 1f
                                        isCanceledFlag = false
                                    }
                                }
                                // Example: a down at rawX 500 and rawY 900 followed by a move to
                                // 508 and 912 gives a dy of 12, which is not below 10, so
                                // canClicked becomes true.
                                if (!canClicked) canClicked =
                                    !(realEvent.rawX - startX < 10 && realEvent.rawX - startX > -10 && realEvent.rawY - startY < 10 && realEvent.rawY - startY > -10)


                            }
                        }

                        MotionEvent.ACTION_UP -> {
                            // Clearing this makes the next down record a fresh window position.
                            isRealMoving = false
                            if (!canClicked) {
                                _innerClickAction()
                                // The follow-up to a tap waits one second, and a new touch down in
                                // that time cancels it.
                                pastedSidePreviewJob = (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                    delay(1000)
                                    if (isAutoClosed) {
                                        innerHidePopup()
                                    }
                                    else {

                                        // With auto close off, the window settles on a side. For
                                        // example, positionX 300 against maxX 780 is below 390, so
                                        // it moves to marginLeft. y is pulled back inside the
                                        // limits only if it was outside them.
                                        positionX =
                                            if (positionX < maxX / 2) marginLeft else maxX - marginRight

                                        if (positionY < statusBarHeight) {
                                            positionY =
                                                statusBarHeight + marginTop
                                        } else
                                            if (positionY > maxY + activity.getNotchHeight() - moveCorrectionFactor
                                            ) {
                                                positionY =
                                                    maxY + activity.getNotchHeight() - moveCorrectionFactor - marginBottom
                                            }

                                        popupWindow?.update(
                                            positionX,
                                            positionY,
                                            fixedWidth,
                                            fixedHeight
                                        )
                                    }
                                }
                                _innerView.alpha = 1f
                                isCanceledFlag = false
                                canClicked = false
                                // The listener runs only on the tap path; a drag release never
                                // calls it.
                                if (listener != null) listener.onClick(_innerView)
                                return true
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                //화면 멀티 윈도우인 상태는 사이드 붙이기 금지
                                if (activity.isInMultiWindowMode) return true
                            }



                            pastedSidePreviewJob?.cancel()
                            // Snap animation: every 5 ms, x moves 25 px toward the nearer side
                            // until it passes the margin. Then x is set exactly and the job
                            // cancels itself. Cancellation takes effect at the next delay, so the
                            // rest of that pass still runs. Example with maxX 780 and marginLeft
                            // 20, starting at 120: 95, 70, 45, 20, -5, then 20.
                            pastedSidePreviewJob =
                                (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                    var sideX = positionX
                                    var sideY = positionY
                                    for (i in 0 until Integer.MAX_VALUE) {
                                        delay(5)
                                        if (sideX < maxX / 2) {
                                            if (sideX >= marginLeft) {
                                                sideX -= 25
                                                popupWindow?.update(
                                                    sideX,
                                                    positionY,
                                                    fixedWidth,
                                                    fixedHeight
                                                )
                                            } else {
                                                sideX = marginLeft
                                                popupWindow?.update(
                                                    sideX,
                                                    positionY,
                                                    fixedWidth,
                                                    fixedHeight
                                                )
                                                pastedSidePreviewJob?.cancel()
                                            }
                                        } else {
                                            if (sideX <= maxX - marginRight) {
                                                sideX += 25
                                                popupWindow?.update(
                                                    sideX,
                                                    positionY,
                                                    fixedWidth,
                                                    fixedHeight
                                                )
                                            } else {
                                                sideX = maxX - marginRight
                                                popupWindow?.update(
                                                    sideX,
                                                    positionY,
                                                    fixedWidth,
                                                    fixedHeight
                                                )
                                                pastedSidePreviewJob?.cancel()
                                            }

                                        }

                                        // y moves only when it lies in the top margin band or the
                                        // bottom margin band, and then it snaps to that band's
                                        // inner edge. Other y values are kept.
                                        if (positionY >= statusBarHeight && positionY < statusBarHeight + marginTop
                                        ) {
                                            sideY =
                                                statusBarHeight + marginTop
                                            popupWindow?.update(
                                                sideX,
                                                sideY,
                                                fixedWidth,
                                                fixedHeight
                                            )
                                        } else if (positionY > maxY + activity.getNotchHeight() - moveCorrectionFactor - marginBottom && positionY <= maxY + activity.getNotchHeight() - moveCorrectionFactor
                                        ) {
                                            sideY =
                                                maxY + activity.getNotchHeight() - moveCorrectionFactor - marginBottom
                                            popupWindow?.update(
                                                sideX,
                                                sideY,
                                                fixedWidth,
                                                fixedHeight
                                            )

                                        }
                                        // Writing back keeps positionX and positionY in step with
                                        // the window, so the keyboard callbacks and the next drag
                                        // start where the window stopped.
                                        positionX = sideX
                                        positionY = sideY
                                    }
                                }

                            // A release outside the limits hides the popup, which also cancels the
                            // snap job just started.
                            if (isCanceledFlag) {
                                innerHidePopup()
                            }

                            canClicked = false
                        }

                        else -> {

                        }
                    }
                    return true
                }
            })



            // The window is handed to the caller after its placement and listeners are in place.
            _innerInitialize(
                popupWindow
            )
        }

    }


}
