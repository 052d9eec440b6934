/*
 * Abstract frame layout for a reward preparation screen; subclasses implement bindReward to
 * display a name, sub-label and amount.
 */
package co.vellezo.offerwall.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

abstract class BasePrepareView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    abstract fun bindReward(rewardName: String?, subLabel: String?, amount: Int)

}
