/*
 * Shows one floating preview view in a PopupWindow over an activity, lets the user drag it, slides
 * it to the nearest side edge on release, and moves it above the soft keyboard. All state lives in
 * the companion object, so the process holds one preview at a time and each new show dismisses the
 * previous one. innerShowPopup builds the window, registers lifecycle and keyboard observers,
 * places the window from the position config and margins, and installs a touch listener that turns
 * raw touch coordinates into window updates. The caller's callbacks run on resume, pause, tap and
 * dismiss, and innerHidePopup or ON_DESTROY tear the preview down.
 */
package cloud.ixmerio.sdk.exoplayer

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
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.common.utils.IxmeRioKeyboardVisibilityUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Keep
class IxmeRioBasePreview {
    companion object {
        /**
         * The one window shared by every show; it is replaced on each new show and is null until
         * the first.
         */
        private var popupWindow: PopupWindow? = null
        private var keyboardUtil: IxmeRioKeyboardVisibilityUtil? = null
        /**
         * Kept so the next show can remove it from the activity's lifecycle before adding its own
         * observer.
         */
        private var lifecycleObserver: LifecycleObserver? = null
        @JvmStatic
        var fixedWidth: Int = 0
        @JvmStatic
        var fixedHeight: Int = 0

        /**
         * Top-left of the window in screen pixels. Dragging, snapping, the keyboard callbacks and
         * the tap handler all read and write it.
         */
        @JvmStatic
        var positionX = 0
        @JvmStatic
        var positionY = 0
        /**
         * The slide-to-side animation. It is cancelled on touch down, on hide and on each new
         * show.
         */
        private var pastedSidePreviewJob: Job? = null
        /**
         * Holds the URL list of the preview on screen. The overriding dismiss clears it, so the
         * same list can be shown again after a dismiss.
         */
        private val currentVideoUrls = ArrayList<String>()

        private fun vibrate(context: Context) {
            // On API 26 and later this is the waveform timing: one 15 ms pulse at amplitude 50,
            // with repeat index -1 so it plays once.
            val pattern = longArrayOf(15)
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(
                    VibrationEffect.createWaveform(pattern, intArrayOf(50), -1)
                )
            } else {
                // Below API 26 the pattern is 0 ms off and then 15 ms on, played once.
                vibrator?.vibrate(longArrayOf(0, 15), -1)
            }
        }

        @JvmStatic
        fun innerHidePopup() {
            // Tears down in the same steps as the start of innerShowPopup. The dismiss override
            // then clears currentVideoUrls and fires the dismiss listener.
            keyboardUtil?.detachKeyboardListeners()
            keyboardUtil = null
            pastedSidePreviewJob?.cancel()
            popupWindow?.dismiss()
        }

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
            canVibrated: Boolean = true,
            disableSwipeOut: Boolean = true,
            position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
            onClickListener: View.OnClickListener? = null,
            _innerView: View,
            _innerInitialize:(PopupWindow?)->Unit,
            _innerOnResumeAction:()->Unit,
            _innerOnPauseAction:()->Unit,
            _innerClickAction:()->Unit,
            _innerDismissAction:()->Unit
        ) {

            // List equality compares elements in order, so the same URLs in the same order while a
            // preview is up leave the call without effect. An empty list while nothing is shown
            // also returns here, because both lists are empty.
            if(currentVideoUrls == videoUrls){
                return
            }

            pastedSidePreviewJob?.cancel()
            keyboardUtil?.detachKeyboardListeners()
            keyboardUtil = null
            popupWindow?.dismiss()

            currentVideoUrls.clear()
            currentVideoUrls.addAll(videoUrls)

            popupWindow =
                object : PopupWindow(_innerView, width, height, false) {
                    // Clearing the URLs first lets the next show with the same list pass the
                    // equality check even when the dismiss itself is deferred or throws.
                    override fun dismiss() {
                        currentVideoUrls.clear()
                        // When the activity is finishing or its scope is no longer active, dismiss
                        // runs at once, because a launch on that scope would not run.
                        if(activity.isFinishing || (activity as? LifecycleOwner)?.lifecycleScope?.isActive == false){
                            try {
                                super.dismiss()
                            } catch (e: Exception) {
                            }
                            return
                        }

                        (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                            // Otherwise dismiss and show only happen through the activity's
                            // lifecycleScope, so an activity that is not a LifecycleOwner never
                            // gets them while it is running.
                            // Exceptions thrown by the window are ignored.
                            try {
                                super.dismiss()
                            } catch (e: Exception) {
                            }
                        }
                    }

                    override fun showAtLocation(
                        anchor: View,
                        gravity: Int,
                        x: Int,
                        y: Int
                    ) {
                        // A finishing activity gets no window. The window request also runs
                        // through lifecycleScope, like dismiss.
                        if(activity.isFinishing){
                            return
                        }

                        (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                            try {
                                    super.showAtLocation(anchor, gravity, x, y)
                            } catch (e: Exception) {
                                // A failed show clears the list, so the same URLs can be passed
                                // again and get a new attempt.
                                currentVideoUrls.clear()
                            }
                        }
                    }
                }.apply {
                    // With clipping off, the window may be placed partly past the screen edges,
                    // which dragging relies on.
                    isClippingEnabled = false
                    setOnDismissListener {
                        _innerDismissAction.invoke()
                    }
                }

            // Without this removal, the resume and pause callbacks of an earlier show on this
            // activity would keep firing beside the new ones.
            lifecycleObserver?.let {
                (activity as? LifecycleOwner)?.lifecycle?.removeObserver(it)
            }

            // Forwards resume and pause to the caller so playback can follow the activity, and
            // hides the preview on destroy.
            val observer = LifecycleEventObserver { lifecycleSource, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        _innerOnResumeAction.invoke()
                    }

                    Lifecycle.Event.ON_PAUSE -> {
                        _innerOnPauseAction.invoke()
                    }

                    Lifecycle.Event.ON_DESTROY -> {
                        innerHidePopup()
                    }

                    else -> {}
                }
            }

            (activity as? LifecycleOwner)?.lifecycle?.addObserver(observer)
            lifecycleObserver = observer

            // Raw screen coordinates of the last touch down. A move counts as a drag only once it
            // is 10 px or more away from this point.
            var startX = -1f
            var startY = -1f
            // The largest top-left that keeps the window on screen. The value -1 means not yet
            // computed, and the first ACTION_DOWN fills it in.
            var maxX = -1
            var maxY = -1

            fixedWidth = width
            fixedHeight = height


            // 초기 위치 설정
            positionX = when (position) {
                // Left positions start at marginLeft. Right positions start at the screen width
                // minus the window and the right margin: with width 1080, fixedWidth 400 and
                // marginRight 20 this gives 660.
                IxmeRioPreviewPositionConfig.TOP_LEFT, IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> marginLeft
                else -> _innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight
            }
            // Starts where `position` shows the preview, otherwise at bottom right. With height
            // 2000, fixedHeight 300, notch 80 and marginBottom 20, the bottom gives 1760.
            positionY = when (position) {
                IxmeRioPreviewPositionConfig.TOP_LEFT, IxmeRioPreviewPositionConfig.TOP_RIGHT -> activity.getStatusBarHeight() + marginTop
                else -> _innerView.resources.displayMetrics.heightPixels - fixedHeight + activity.getNotchHeight() - marginBottom
            }
            // Holds 0 while the keyboard is hidden. While it is shown, the drag, snap and tap code
            // lowers the bottom limit by this amount.
            var keyboardHeight = 0

            // False between gestures. The first ACTION_DOWN of each gesture resets positionX and
            // positionY from the touch point.
            var isMoving = false
            val statusBarHeight = activity.getStatusBarHeight()
            // The status bar height, used as the top limit for dragging and snapping.
            val uheight = statusBarHeight
            // Created once per show. innerShowPopup and innerHidePopup reset it to null, so each
            // show attaches fresh listeners.
            if(keyboardUtil == null){

                // When the keyboard appears, this checks whether the window's middle would still
                // sit below the status bar after rising by the keyboard height. If so, the window
                // moves just above the visible area. Example: positionY 1760, keyboard 800,
                // fixedHeight 300 and uheight 60 give 1760 - 800 + 150 = 1110, which is above 60,
                // so the window moves to visibleHeight - 300 - marginBottom. positionY is left
                // unchanged, so hiding the keyboard restores the old spot.
                keyboardUtil = IxmeRioKeyboardVisibilityUtil(activity.window, { height, visibleHeight ->
                    if(height != 0){
                        keyboardHeight = height
                        if(positionY-height + fixedHeight/2 > uheight){
                            popupWindow?.update(positionX, visibleHeight - fixedHeight - marginBottom, fixedWidth, fixedHeight)
                        }else{
                            popupWindow?.update(positionX, positionY, fixedWidth, fixedHeight)
                        }

                    }
                }, {
                    // When the keyboard closes, the bottom limit returns to normal and the window
                    // goes back to the stored position.
                    keyboardHeight = 0
                    popupWindow?.update(positionX, positionY, fixedWidth, fixedHeight)
                }).apply {
                    // The keyboard helper's own observer is registered with the activity lifecycle
                    // before its listeners are attached.
                    val keyboardObserver = this.lifecycleObserver
                    (activity as? LifecycleOwner)?.lifecycle?.addObserver(keyboardObserver)
                    attachKeyboardListeners()
                }
            }
            // These coordinates match the positionX and positionY computed above, because uheight
            // is the status bar height. A position value not listed here shows no window.
            when (position) {
                IxmeRioPreviewPositionConfig.TOP_LEFT -> {
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY, marginLeft, uheight + marginTop
                    )
                }

                IxmeRioPreviewPositionConfig.TOP_RIGHT -> {
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        _innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight,
                        uheight + marginTop
                    )
                }

                IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        marginLeft,
                        _innerView.resources.displayMetrics.heightPixels - fixedHeight + activity.getNotchHeight() - marginBottom
                    )

                }

                IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        _innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight,
                        _innerView.resources.displayMetrics.heightPixels - fixedHeight + activity.getNotchHeight() - marginBottom
                    )
                }

                else -> {

                }
            }

            _innerView.setOnTouchListener(object :
                View.OnTouchListener {
                private var dx = 0f
                private var dy = 0f
                var isCanceledFlag = false

                var canClicked = false
                private var startEventX = 0f
                private var startEventY = 0f
                // Every path returns true, so the view consumes the whole gesture. A tap is
                // reported through _innerClickAction and onClickListener, not through the view's
                // own click handling.
                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    val sdkInt = Build.VERSION.SDK_INT
                    if (view == null) return true
                    if (event == null) return true

                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // maxX and maxY are computed only once per show, so a later change in
                            // display size does not update them.
                            if (maxX < 0 || maxY < 0){
                                maxX = _innerView.resources.displayMetrics.widthPixels - fixedWidth
                                maxY = _innerView.resources.displayMetrics.heightPixels - fixedHeight
                            }


                            // The touch offset inside the view. Subtracting it from the raw point
                            // gives the window's top-left, so the window does not jump under the
                            // finger.
                            startEventX = event.x
                            startEventY = event.y
                            startX = event.rawX
                            startY = event.rawY

                            if (!isMoving) {
                                positionX = event.rawX.toInt() - startEventX.toInt()
                                positionY = event.rawY.toInt() - startEventY.toInt()
                                isMoving = true
                            } else {
                                dx = (positionX - event.rawX)
                                dy = (positionY - event.rawY)
                            }

                            // canClicked is true only once the finger has dragged past the
                            // threshold. Resetting it here makes each gesture start as a possible
                            // tap.
                            canClicked = false
                            // A new touch stops any slide still running, so the finger takes over
                            // the window.
                            pastedSidePreviewJob?.cancel()
                            pastedSidePreviewJob = null
                        }

                        MotionEvent.ACTION_MOVE -> {
                            // In multi-window mode, move events are consumed without dragging.
                            if (sdkInt >= 24 && activity.isInMultiWindowMode) return true
                            (activity as? LifecycleOwner)?.lifecycleScope?.launch {

                                positionX = (event.rawX.toInt() - startEventX.toInt())
                                positionY = (event.rawY.toInt() - startEventY.toInt())
                                // The window follows the finger only after canClicked became true
                                // on an earlier move. The move that crosses the threshold sets the
                                // flag below without moving the window.
                                if(canClicked){
                                    popupWindow?.update(positionX, positionY, fixedWidth, fixedHeight)
                                }
                                // Dim the preview while it is dragged outside the allowed area
                                if (disableSwipeOut) {
                                    run cancel@{
                                        // The top limit is the status bar, and the bottom limit is
                                        // the notch height plus maxY minus the keyboard. Example:
                                        // with height 2000, fixedHeight 300, notch 80 and no
                                        // keyboard, maxY is 1700, so any positionY above 1780 is
                                        // out. isCanceledFlag makes the vibration happen only on
                                        // the first move out.
                                        if (positionX < 0 || positionX > maxX || positionY < uheight || positionY > activity.getNotchHeight() + maxY - keyboardHeight) {
                                            if (!isCanceledFlag && canVibrated) {
                                                vibrate(_innerView.context)
                                            }
                                            _innerView.alpha = 0.5f
                                            isCanceledFlag = true
                                            return@cancel
                                        }
                                        _innerView.alpha = 1f
                                        isCanceledFlag = false
                                    }
                                }

                                if(!canClicked){
                                    // Becomes true once the finger is 10 px or more away from the
                                    // down point on either axis. It then stays true for the rest
                                    // of the gesture.
                                    canClicked = !(event.rawX - startX < 10 && event.rawX - startX > -10 && event.rawY - startY < 10 && event.rawY - startY > -10)

                                }
                            }
                        }

                        MotionEvent.ACTION_UP -> {
                            isMoving = false

                            if(canClicked){
                                if (sdkInt >= 24 && activity.isInMultiWindowMode) return true
                                pastedSidePreviewJob?.cancel()
                                // Slide the preview step by step to the nearest side
                                pastedSidePreviewJob = (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                    var x = positionX
                                    var y = positionY
                                    var count = 0
                                    while (count < Integer.MAX_VALUE) {
                                        delay(5)
                                        when{
                                            x < maxX / 2 ->{
                                                // Moving left continues while x is at or right of
                                                // marginLeft. The step that passes it snaps x to
                                                // marginLeft.
                                                if(x >= marginLeft){
                                                    run {
                                                        x -= 25
                                                        popupWindow?.update(x, positionY, fixedWidth, fixedHeight)
                                                    }
                                                }else{
                                                    x = marginLeft
                                                    popupWindow?.update(x, positionY, fixedWidth, fixedHeight)
                                                    pastedSidePreviewJob?.cancel()
                                                }
                                            }
                                            else ->{
                                                if(x <= maxX - marginRight){
                                                    run {
                                                        x += 25
                                                        popupWindow?.update(x, positionY, fixedWidth, fixedHeight)
                                                    }
                                                }else{
                                                    x = maxX - marginRight
                                                    popupWindow?.update(x, positionY, fixedWidth, fixedHeight)
                                                    pastedSidePreviewJob?.cancel()
                                                }
                                            }
                                        }


                                        run {
                                            when{
                                                // Only positions inside the margin bands are
                                                // adjusted. A window within marginTop of the top
                                                // edge is pushed down to uheight + marginTop, and
                                                // one within marginBottom of the bottom limit is
                                                // lifted to it. Any other y keeps the dropped
                                                // height.
                                                positionY in uheight ..< uheight + marginTop -> {
                                                    y = uheight + marginTop
                                                    popupWindow?.update(x, y, fixedWidth, fixedHeight)
                                                }
                                                positionY > activity.getNotchHeight() + maxY - keyboardHeight - marginBottom && positionY <= activity.getNotchHeight() + maxY - keyboardHeight -> {
                                                    y = activity.getNotchHeight() + maxY - keyboardHeight - marginBottom
                                                    popupWindow?.update(x, y, fixedWidth, fixedHeight)
                                                }
                                            }
                                        }

                                        // Storing the animated position lets the keyboard
                                        // callbacks, the next drag and the tap handler start from
                                        // where the window now sits.
                                        positionX = x
                                        positionY = y
                                        count +=1

                                    }
                                }
                                // A drop outside the limits set the flag during the move.
                                // Releasing there hides the preview, and innerHidePopup also
                                // cancels the slide just launched.
                                if(isCanceledFlag){
                                    innerHidePopup()
                                }
                                canClicked = false
                            }else{
                                // This is a tap, where the finger stayed within the 10 px
                                // threshold. The caller's click action runs, and one second later
                                // the preview either closes or settles inside the screen.
                                _innerClickAction.invoke()
                                (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                    delay(1000*1)
                                    if (isAutoClosed) {
                                        innerHidePopup()
                                    }else{
                                        // The tap path snaps to the side from the current
                                        // position. Example: with maxX 680, a positionX of 200 is
                                        // below 340, so the window goes to marginLeft.
                                        positionX = if(positionX < maxX/2){
                                            marginLeft
                                        }else{
                                            maxX - marginRight
                                        }
                                        // Above the status bar, the window is moved to the top
                                        // margin. Below the bottom limit, it is lifted to that
                                        // limit minus marginBottom. In between, its height stays.
                                        positionY = if(positionY < uheight){
                                            uheight+marginTop
                                        }else if(positionY > activity.getNotchHeight() + maxY - keyboardHeight){
                                            // This bottom limit subtracts the keyboard height,
                                            // like the check above it.
                                            activity.getNotchHeight() + maxY - keyboardHeight - marginBottom
                                        }else{
                                            positionY
                                        }
                                        popupWindow?.update(positionX, positionY, fixedWidth, fixedHeight)
                                    }
                                }

                                // Resets the dim and the drag flags so the next gesture starts
                                // clean.
                                _innerView.alpha = 1f
                                isCanceledFlag = false
                                canClicked = false

                                onClickListener?.onClick(_innerView)
                            }
                        }
                    }
                    return true
                }
            })

            // Hands the caller the new window after the show has been requested. The caller gets
            // it even when the activity is not a LifecycleOwner and no window appears.
            _innerInitialize(popupWindow)
        }

        @JvmStatic
        fun isShowing(): Boolean {
            // Returns false before any show, when no window exists.
            return popupWindow?.isShowing ?: false
        }
    }
}
