/*
 * Inflates the short-form preview layout into the preview. With a non-null root, ViewGroup.inflate
 * returns that root, so invoke returns the preview.
 */
package cloud.ixmerio.sdk.shorts

import sk.com.talsavia.R
import android.content.Context
import android.view.View
import android.view.ViewGroup

class ViewInflater(
    private val context: Context,
    private val preview: IxmeRioShortformPreview
) : () -> View {
    override fun invoke(): View {
        return ViewGroup.inflate(context, R.layout.view_short_form_preview_ixmerio, preview)
    }
}
