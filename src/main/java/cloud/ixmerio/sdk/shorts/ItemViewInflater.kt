/*
 * A lazy initializer that inflates the card layout into the given card view; with a non-null root,
 * inflate attaches the layout and returns that root.
 */
package cloud.ixmerio.sdk.shorts

import sk.com.talsavia.R
import android.content.Context
import android.view.View
import android.view.ViewGroup

internal class ItemViewInflater(private val context: Context, private val parent: IxmeRioShortformCardTypeView): () -> View {
    override fun invoke(): View {
        return ViewGroup.inflate(context, R.layout.view_short_form_card_swipe_ixmerio, parent)
    }
}
