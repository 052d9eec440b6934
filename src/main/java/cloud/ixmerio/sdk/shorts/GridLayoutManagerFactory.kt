/*
 * Supplies the grid layout manager as a lazy initializer: a vertical, non-reversed
 * GridLayoutManager with two spans on tablets and one otherwise.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.extension.isTablet

internal class GridLayoutManagerFactory(private val context: Context): () -> GridLayoutManager {
    override fun invoke(): GridLayoutManager {
        return GridLayoutManager(context, if(context.isTablet()) 2 else 1, RecyclerView.VERTICAL, false)
    }
}
