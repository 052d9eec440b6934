/*
 * Works as the lazy initializer for the poster view. It inflates the poster layout into that view
 * and returns the result of the inflation.
 */
package cloud.ixmerio.sdk.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import sk.com.talsavia.R

internal class PosterImageInflater(private val context: Context, private val view: IxmeRioPosterImageView): () -> View {
    override fun invoke(): View {
        return ViewGroup.inflate(context, R.layout.view_poster_image_ixmerio, view)
    }
}
