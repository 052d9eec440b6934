/*
 * Lazy initializer that inflates the vertical swipe layout into the given view and returns that
 * view as the root.
 */
package cloud.ixmerio.sdk.shorts

import sk.com.talsavia.R
import android.content.Context
import android.view.View
import android.view.ViewGroup

internal class VerticalViewInflater(private val context: Context, private val parent: IxmeRioShortformVerticalTypeView): () -> View {
    override fun invoke(): View {
        return ViewGroup.inflate(context, R.layout.view_short_form_vertical_swipe_ixmerio, parent)
    }
}
