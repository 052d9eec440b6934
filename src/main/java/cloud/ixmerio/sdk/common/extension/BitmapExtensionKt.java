package cloud.ixmerio.sdk.common.extension;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.util.Size;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapExtensionKt {
    /**
     * Looks up the MINI_KIND thumbnail for a MediaStore image ID.
     */
    public static final Bitmap imageThumbnail(Context $this$imageThumbnail, long imageId) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Thumbnails.getThumbnail($this$imageThumbnail.getContentResolver(), imageId,
					MediaStore.Images.Thumbnails.MINI_KIND, null);
		} catch (Exception e) {
			// thumbnail is optional; null is returned on failure
		}
		return bitmap;
	}

    /**
     * A missing file throws before the try. Decode failures return null, and the stream is always
     * closed.
     */
    public static final Bitmap makeBitmap(String $this$makeBitmap) throws IOException {
		FileInputStream stream = new FileInputStream(new File($this$makeBitmap));
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			return BitmapFactory.decodeStream(stream, null, options);
		} catch (Exception e) {
			LogExtensionKt.debugIxmeRioLog(e.getLocalizedMessage());
			return null;
		} finally {
			stream.close();
		}
	}

    /**
     * Writes the bitmap as JPEG at quality 100 into parent and returns the absolute path. Names
     * are unique only to the millisecond, and an existing file of the same name is overwritten.
     */
    public static final String saveToJpeg(Bitmap $this$saveToJpeg, File parent) throws IOException {
		File file = new File(parent, "thumbnail_" + System.currentTimeMillis() + ".jpg");
		file.createNewFile();
		FileOutputStream stream = new FileOutputStream(file);
		try {
			$this$saveToJpeg.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		} finally {
			stream.close();
		}
		return file.getAbsolutePath();
	}

    /**
     * Returns null below API 29 and on any failure, including cancellation through signal.
     */
    public static final Bitmap thumbnail(Uri $this$thumbnail, Context context, int width, int height, CancellationSignal signal) {
		Bitmap bitmap = null;
		if (Build.VERSION.SDK_INT >= 29) {
			try {
				bitmap = context.getContentResolver().loadThumbnail($this$thumbnail, new Size(width, height), signal);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

    /**
     * Same as imageThumbnail, but for a MediaStore video ID.
     */
    public static final Bitmap videoThumbnail(Context $this$videoThumbnail, long videoId) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Video.Thumbnails.getThumbnail($this$videoThumbnail.getContentResolver(), videoId,
					MediaStore.Video.Thumbnails.MINI_KIND, null);
		} catch (Exception e) {
			// thumbnail is optional; null is returned on failure
		}
		return bitmap;
	}
}
