/*
 * Shows a reward screen that counts a number up from zero and plays a counter drawable, then fades
 * itself out. When attached to a window it derives duration from the drawable's frame times,
 * schedules hide on the main looper after that delay, and starts the drawable on the counter
 * image. bindReward sets the title text and starts the count animation; a tap on the inflated
 * content also calls hide. duration and drawable are shared by onAttachedToWindow, startAnimation
 * and hide, so drawable must be set before the view is attached for a replacement to take effect.
 */
package co.vellezo.offerwall.ui

import vellezo.sdk.VellezoSdk
import sk.com.talsavia.R
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import co.vellezo.offerwall.utils.CountAnimationTextView
import java.text.DecimalFormat

class DefaultPrepareView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BasePrepareView(context, attrs, defStyleAttr) {

    /**
     * Delay in milliseconds before hide runs; replaced in onAttachedToWindow by the frame total
     * plus 500 when drawable is an AnimationDrawable.
     */
    var duration = 1800L
    var textAnimationDuration = 1000L
    /**
     * Read from the title provider once, at construction; when null, startAnimation leaves the
     * counter image untouched.
     */
    var drawable: Drawable? = VellezoSdk.titleProvider.getCounterDrawable()

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.view_prepare, null)
        addView(view)

        view.setOnClickListener { hide() }
    }

    override fun bindReward(rewardName: String?, subLabel: String?, amount: Int) {
        val nameView = findViewById<TextView>(R.id.lbl_title)
        if (rewardName != null) {
            nameView.text = "지금 받을 수 있는 $rewardName!"
        }
        // A non-null provider title overrides the reward-based text, so rewardName is shown only
        // when this is null.
        val title: String? =
            VellezoSdk.titleProvider.title
        if (title != null) {
            nameView.text = title
        }

        val counterView = findViewById<CountAnimationTextView>(R.id.lbl_counter)
        counterView.setAnimationDuration(textAnimationDuration)
        counterView.setDecimalFormat(DecimalFormat("#,###"))
        // With amount 12000 the label counts from 0 up to "12,000" over textAnimationDuration ms,
        // grouped by the #,### pattern.
        counterView.countAnimation(0, amount)
    }

    fun hide() {
        val animView = findViewById<ImageView>(R.id.view_counter_anim)
        try {
            // as? turns a background that is not an AnimationDrawable into null, so stop is
            // skipped instead of throwing.
            val animationDrawable = animView.background as? AnimationDrawable
            animationDrawable?.stop()
        } catch (ignored: Exception) { }

        // Fades to transparent over 200 ms, then sets GONE so the view stops taking layout space
        // and touches.
        animate()
            .alpha(0f)
            .setInterpolator(AccelerateInterpolator())
            .setDuration(200)
            .withEndAction{ visibility = GONE}
    }


    fun startAnimation() {
        Thread {
            val animView = findViewById<ImageView>(R.id.view_counter_anim)

            try {
                if (drawable is AnimationDrawable) {
                    val animation = drawable as AnimationDrawable
                    // One-shot makes it play once and hold the last frame rather than loop.
                    animation.isOneShot = true
                    // Posted so that setting the background and starting the animation run on the
                    // view's UI thread, not on this worker thread.
                    animView.post(StartAnimationRunnable(animation, animView))
                } else if (drawable != null) {
                    animView.post { animView.setImageDrawable(drawable) }
                }
            } catch (ignored: OutOfMemoryError) { } catch (ignored: Exception) { }

        }.start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        try {
            if (drawable is AnimationDrawable) {
                val animationDrawable = drawable as AnimationDrawable

                // Total frame time plus a short margin
                var duration: Long = 0
                val numFrames = animationDrawable.numberOfFrames
                for (i in 0 until numFrames) {
                    duration += animationDrawable.getDuration(i)
                }
                // For example, 20 frames of 60 ms each give 1200 + 500 = 1700 ms.
                this.duration = duration + 500
            }
        } catch (ignored: Exception) { }

        try {
            // The Handler is bound to the main looper, so hide runs on the main thread after
            // duration ms even though it is posted from a worker thread.
            Thread { Handler(Looper.getMainLooper()).postDelayed({ hide() }, duration) }.start()
        } catch (ignored: Exception) { }

        startAnimation()
    }

    private class StartAnimationRunnable(
        private val animation: AnimationDrawable,
        private val view: ImageView
    ) :
        Runnable {
        override fun run() {
            view.setBackgroundDrawable(animation)
            animation.start()
        }
    }
}
