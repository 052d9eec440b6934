/*
 * Drives an integer ValueAnimator and writes each frame's value through the DecimalFormat. With
 * the defaults, countAnimation(0, 12500) in an English locale runs for 1000 ms and ends showing
 * 12,500. The duration is read when an animation starts; the format is read on every frame.
 */
package co.vellezo.offerwall.utils

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.text.DecimalFormat

/** A text view that counts a number up (or down) from one value to another. */
class CountAnimationTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {
    private var duration = 1000L
    private var format = DecimalFormat("#,###")

    fun setAnimationDuration(duration: Long) {
        this.duration = duration
    }

    fun setDecimalFormat(format: DecimalFormat) {
        this.format = format
    }

    /**
     * A from larger than to counts down; equal values show just that one value.
     */
    fun countAnimation(from: Int, to: Int) {
        ValueAnimator.ofInt(from, to).apply {
            duration = this@CountAnimationTextView.duration
            addUpdateListener { text = format.format(it.animatedValue as Int) }
            start()
        }
    }
}
