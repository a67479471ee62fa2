/*
 * Blends a tile over a coloured bitmap with the overlay formula, one ARGB pixel at a time in
 * software, and returns a new ARGB_8888 bitmap the size of the coloured one. Each pixel's alpha is
 * the union of both alphas, and each channel comes from overlay, which works on premultiplied
 * values and divides back to straight colour.
 */
package com.talvetor.facecollage;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Overlay blend for devices without PorterDuff.Mode.OVERLAY (below API 11): the tile is blended
 * over the coloured bitmap pixel by pixel, with the same formula as that mode.
 */
public class BitmapBlender {

	public Bitmap blend(Bitmap tile, Bitmap coloured) {
		int width = coloured.getWidth();
		int height = coloured.getHeight();
		int[] src = new int[width * height];
		int[] dst = new int[width * height];
		// Only the overlap of the two sizes is copied, so src stays 0 (fully transparent) outside
		// the tile; there sa is 0 and overlay gives back the coloured pixel's own channel, up to
		// integer rounding.
		tile.getPixels(src, 0, width, 0, 0, Math.min(width, tile.getWidth()), Math.min(height, tile.getHeight()));
		coloured.getPixels(dst, 0, width, 0, 0, width, height);
		for (int i = 0; i < dst.length; i++) {
			int sa = Color.alpha(src[i]);
			int da = Color.alpha(dst[i]);
			// Union of the two alphas: for sa 128 and da 255 this is 128 + 255 - 128 = 255.
			int a = sa + da - sa * da / 255;
			dst[i] = Color.argb(a, overlay(Color.red(src[i]), sa, Color.red(dst[i]), da),
					overlay(Color.green(src[i]), sa, Color.green(dst[i]), da),
					overlay(Color.blue(src[i]), sa, Color.blue(dst[i]), da));
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(dst, 0, width, 0, 0, width, height);
		return result;
	}

	/** One premultiplied channel: s and d are the colour values, sa and da their alphas. */
	private static int overlay(int s, int sa, int d, int da) {
		int sc = s * sa / 255;
		int dc = d * da / 255;
		// A dark destination (2*dc <= da) takes the multiply branch, a light one the screen
		// branch; either result is on a 255*255 scale, which the next line divides down.
		int blended = 2 * dc <= da ? 2 * sc * dc : sa * da - 2 * (da - dc) * (sa - sc);
		int result = sc * (255 - da) / 255 + dc * (255 - sa) / 255 + blended / 255;
		int a = sa + da - sa * da / 255;
		// Divides the premultiplied result by the union alpha to get straight colour for
		// Color.argb; a zero alpha returns 0 and so avoids dividing by zero.
		return a == 0 ? 0 : Math.min(255, result * 255 / a);
	}
}
