/*
 * Loads images into an ImageView from one shared in-memory cache, falling back to the network. A
 * cache hit posts the bitmap to the main thread. On a miss, the view is cleared and tagged with
 * the url, and an OkHttp request is queued. The callback buffers the whole body, decodes it,
 * caches the bitmap, and sets it only if the view still carries the same tag.
 */
package co.vellezo.offerwall.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

object ImageLoader {
    private var cache: BitmapLruCache = BitmapLruCache()

    fun loadImage(context: Context, url: String?, view: ImageView) {

        cache[url]?.let { fromCache ->
            Handler(Looper.getMainLooper()).post { view.setImageBitmap(fromCache) }
            return
        }

        // The tag records which url this view currently wants. A view reused for another url
        // before the download ends will fail the tag check below.
        view.setImageDrawable(null)
        view.tag = url
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url!!)
            .build()

        client.newCall(request).enqueue(object : Callback {
            // On a network failure the view stays cleared, as set above.
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // The response is closed before throwing so that its connection is released.
                    response.close()
                    throw IOException("Failed to download file: ${response}")
                }

                val inputStream = BufferedInputStream(response.body?.byteStream())
                val outputStream = ByteArrayOutputStream()
                var readBytes = 0
                // The body is read in 4 KB chunks until read returns -1, so the entire image sits
                // in memory before decoding.
                val readBuffer = ByteArray(4 * 1024)
                try {
                    while (true) {
                        readBytes = inputStream.read(readBuffer)
                        if (readBytes == -1) {
                            break
                        }

                        outputStream.write(readBuffer, 0, readBytes)
                    }
                } finally {
                    // The response is closed even if reading throws.
                    response.close()
                }

                val array = outputStream.toByteArray()
                val bitmap = BitmapFactory.decodeByteArray(array, 0, array.size)

                // in case the image could not be decoded
                bitmap?.let { bmp ->
                    cache.put(url, bmp)
                    // in case the view was recycled
                    if (view.tag == url) {
                        // OkHttp callbacks run off the main thread, so the view update is posted
                        // to the main looper.
                        Handler(Looper.getMainLooper()).post {
                            view.setImageBitmap(bmp)
                        }
                    }
                }
            }
        })
    }
}
