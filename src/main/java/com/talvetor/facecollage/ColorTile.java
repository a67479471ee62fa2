/*
 * Holds one placed collage tile: a bitmap that can be replaced, plus x, y and colour values fixed
 * when the tile is built.
 */
package com.talvetor.facecollage;

import android.graphics.Bitmap;

/**
 * A tile placed in the collage: its coloured bitmap, its position in buffer pixels and the face
 * colour it was tinted with.
 */
public class ColorTile {

	/**
	 * Unlike the other fields this one is not final, so setBitmap can swap the image while the
	 * position stays the same.
	 */
	private Bitmap bitmap;
	private final int x;
	private final int y;
	private final int color;

	public ColorTile(Bitmap bitmap, int x, int y, int color) {
		this.bitmap = bitmap;
		this.x = x;
		this.y = y;
		this.color = color;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
