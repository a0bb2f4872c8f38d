package image;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

	/** Scales the bitmap to a size x size square. */
	public static Bitmap resize(Bitmap bitmap, int size) {
		return Bitmap.createScaledBitmap(bitmap, size, size, true);
	}
}
