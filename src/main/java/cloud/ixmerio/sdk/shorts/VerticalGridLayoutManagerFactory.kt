/*
 * Supplies the lazy initializer for the vertical view's grid: a vertical, non-reversed
 * GridLayoutManager with 3 columns on tablets, 2 otherwise.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import cloud.ixmerio.sdk.common.extension.isTablet

internal class VerticalGridLayoutManagerFactory(private val context: Context): ()-> GridLayoutManager {
    override fun invoke(): GridLayoutManager {
        return GridLayoutManager(context,  if (context.isTablet()) 3 else 2,GridLayoutManager.VERTICAL,false)
    }
}
