/*
 * Static helpers: a filtered bitmap scale, a check that external storage is mounted, and the
 * screen width in pixels.
 */
package com.talvetor.facecollage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

public class ImageUtils {

	/** A scaled copy of the bitmap, filtered; the source is left as it is. */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static boolean isExternalStorageAvailable() {
		// True only for MEDIA_MOUNTED; a read-only mount reports another state, so it gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The display's width in pixels. */
	public static int getScreenSize(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
