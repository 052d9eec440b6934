/*
 * Provides an LRU cache of bitmaps keyed by string, with every size counted in kilobytes. sizeOf
 * reports each bitmap's kilobytes, and the default budget is one eighth of the heap limit.
 */
package co.vellezo.offerwall.utils

import android.graphics.Bitmap
import android.util.LruCache

class BitmapLruCache(maxSize: Int = defaultCacheSize()) : LruCache<String, Bitmap>(maxSize) {

    override fun sizeOf(key: String, value: Bitmap): Int {
        // A bitmap with 400 row bytes and 100 rows takes 40,000 bytes, which is 39 KB after
        // integer division. Bitmaps under 1 KB count as 0.
        return (value.rowBytes * value.height) / 1024
    }

    companion object {

        fun defaultCacheSize(): Int {
            val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()

            // A 256 MB heap limit gives 262,144 KB, so the default budget is 32,768 KB.
            return maxMemory / 8
        }
    }

}
