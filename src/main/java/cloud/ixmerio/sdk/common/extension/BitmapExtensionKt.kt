@file:JvmName("BitmapExtensionKt")

package cloud.ixmerio.sdk.common.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Looks up the MINI_KIND thumbnail for a MediaStore image ID.
 */
fun Context.imageThumbnail(imageId: Long): Bitmap? {
	var bitmap: Bitmap? = null
	try {
		bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, imageId,
				MediaStore.Images.Thumbnails.MINI_KIND, null)
	} catch (e: Exception) {
		// thumbnail is optional; null is returned on failure
	}
	return bitmap
}

/**
 * A missing file throws before the try. Decode failures return null, and the stream is always
 * closed.
 */
@Throws(IOException::class)
fun String.makeBitmap(): Bitmap? {
	val stream = FileInputStream(File(this))
	try {
		val options = BitmapFactory.Options()
		options.inPreferredConfig = Bitmap.Config.ARGB_8888
		return BitmapFactory.decodeStream(stream, null, options)
	} catch (e: Exception) {
		debugIxmeRioLog(e.localizedMessage)
		return null
	} finally {
		stream.close()
	}
}

/**
 * Writes the bitmap as JPEG at quality 100 into parent and returns the absolute path. Names
 * are unique only to the millisecond, and an existing file of the same name is overwritten.
 */
@Throws(IOException::class)
fun Bitmap.saveToJpeg(parent: File): String {
	val file = File(parent, "thumbnail_" + System.currentTimeMillis() + ".jpg")
	file.createNewFile()
	val stream = FileOutputStream(file)
	try {
		compress(Bitmap.CompressFormat.JPEG, 100, stream)
	} finally {
		stream.close()
	}
	return file.absolutePath
}

/**
 * Returns null below API 29 and on any failure, including cancellation through signal.
 */
fun Uri.thumbnail(context: Context, width: Int, height: Int, signal: CancellationSignal?): Bitmap? {
	var bitmap: Bitmap? = null
	if (Build.VERSION.SDK_INT >= 29) {
		try {
			bitmap = context.contentResolver.loadThumbnail(this, Size(width, height), signal)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}
	return bitmap
}

/**
 * Same as imageThumbnail, but for a MediaStore video ID.
 */
fun Context.videoThumbnail(videoId: Long): Bitmap? {
	var bitmap: Bitmap? = null
	try {
		bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, videoId,
				MediaStore.Video.Thumbnails.MINI_KIND, null)
	} catch (e: Exception) {
		// thumbnail is optional; null is returned on failure
	}
	return bitmap
}
