/*
 * Builds and shows a mosaic of a face made from small photo tiles. Callers give the face with
 * setFace and the photos with addImage. layoutTiles then crops each photo to a square and shrinks
 * the face to a grid of cells. It groups neighbouring cells of matching color into 4×4, 3×3, 2×2
 * or one-cell blocks and turns each block into a photo tile tinted with that color at its place in
 * the buffer. onDraw paints those tiles, then the face at the set opacity, into an offscreen
 * buffer and scales that buffer to the view. saveImage writes the buffer as a PNG, and
 * recycleBitmaps frees the bitmaps.
 */
package com.talvetor.facecollage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.talvetor.facecollage.util.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DrawView extends View {

	/**
	 * Paint used when compositing the tiles and the face into the buffer.
	 */
	private Paint strokePaint;
	private Paint bitmapPaint;
	private SharedPreferences prefs;
	/**
	 * Photos given through addImage; layoutTiles reads them and recycleBitmaps recycles them.
	 */
	private List<Bitmap> sourceImages = new ArrayList<Bitmap>();
	/**
	 * Square working copies of the photos, tileImageSize*4 pixels on a side, rebuilt on each
	 * layoutTiles call.
	 */
	private List<Bitmap> tiles = new ArrayList<Bitmap>();
	/**
	 * Tinted tiles with their buffer positions; layoutTiles fills this list and onDraw paints all
	 * of it on every frame.
	 */
	private List<ColorTile> placedTiles = new ArrayList<ColorTile>();
	/**
	 * Passed when drawing each photo onto its tinted background. As constructed it is the
	 * identity, so the photo lands unshifted at the corner.
	 */
	Matrix matrix = new Matrix();
	private Bitmap face;
	private int backgroundColor = Color.WHITE;
	private int mode = 0;
	private String word;
	private Rect srcRect;
	private Rect dstRect;
	/**
	 * Edge length, in buffer pixels, of one face cell. It also fixes the tile size, since working
	 * tiles are four cells wide; for example, 20 with a 720-pixel buffer gives a 36×36 grid.
	 */
	int tileImageSize = 20;
	/**
	 * Size of the offscreen buffer; setBufferSize changes it together with the buffer bitmap and
	 * srcRect.
	 */
	private int bufferWidth = 720;
	private int bufferHeight = 720;
	/**
	 * Static, so the last measured size is shared by every DrawView instance. onMeasure writes it,
	 * and init and setBufferSize copy it into dstRect.
	 */
	private static int viewWidth;
	private static int viewHeight;
	Random random = new Random();
	int pendingX = 0;
	int pendingY = 0;

	PointF originPoint = new PointF();
	PointF scratchPoint = new PointF();

	float scale = 1.0f;

	/**
	 * Largest difference allowed in each of red, green and blue for colorsMatch to count two
	 * colors as the same.
	 */
	private int tolerance = 10;
	/**
	 * Alpha from 0 to 255 used when the face is painted over the tiles; 128 is about half
	 * transparent.
	 */
	private int opacity = 128;

	/**
	 * Offscreen image that onDraw composites into and saveImage copies. bufferCanvas draws into
	 * it, and setBufferSize replaces both together.
	 */
	private Bitmap buffer = Bitmap.createBitmap(bufferWidth, bufferHeight, Config.ARGB_8888);
	private Canvas bufferCanvas = new Canvas(buffer);

	public int getTolerance() {
		return tolerance;
	}

	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}

	public int getTileImageSize() {
		return tileImageSize;
	}

	public void setTileImageSize(int size) {
		this.tileImageSize = size;
	}

	/**
	 * Recycles the source photos, every placed tile bitmap, the face and the buffer. An exception
	 * from one bitmap is swallowed so the rest are still freed. face and buffer are left null, so
	 * setFace and setBufferSize must supply new ones before the view draws or saves again.
	 */
	public void recycleBitmaps() {
		Log.d("DrawView", "recycle");
		for (int i = 0; i < sourceImages.size(); i++) {

			Bitmap image = sourceImages.get(i);
			if (image != null) {
				try {
					image.recycle();
				} catch (Exception ex) {
				}
			}

		}
		for (int i = 0; i < placedTiles.size(); i++) {

			ColorTile tile = placedTiles.get(i);
			if (tile != null) {
				try {
					if (tile.getBitmap() != null) {
						tile.getBitmap().recycle();
						tile.setBitmap(null);
					}
				} catch (Exception ex) {
				}
			}

		}
		try {
			if (face != null) {
				face.recycle();

				face = null;
			}
		} catch (Exception ex) {
		}

		try {
			if (buffer != null) {
				buffer.recycle();
				buffer = null;
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Called from both constructors outside the layout editor. dstRect starts from the static view
	 * size, which stays zero until some instance is measured; onMeasure then sets its right and
	 * bottom edges.
	 */
	public void init(Context context) {

		this.prefs = context.getSharedPreferences("sharecoke", Context.MODE_PRIVATE);

		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);

		setFocusable(true);

		setFocusableInTouchMode(true);

		this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setFilterBitmap(true);
		strokePaint.setDither(true);

		this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);

		dstRect = new Rect(0, 0, viewWidth, viewHeight);
		srcRect = new Rect(0, 0, bufferWidth, bufferHeight);
	}

	/**
	 * Drops the photo and tile lists without recycling them. placedTiles is kept, so the last
	 * layout still draws until layoutTiles runs again.
	 */
	public void clearImages() {

		sourceImages.clear();
		tiles.clear();
	}

	public void addImage(Bitmap image) {

		sourceImages.add(image);
	}

	/**
	 * Rebuilds placedTiles from the current photos and face, so face must be set first. With no
	 * usable tiles, the buffer is cleared and placedTiles stays empty. The grid size is read from
	 * bufferWidth when this runs.
	 */
	public void layoutTiles() {

		// clear previous tiles
		tiles.clear();
		placedTiles.clear();
		// scale all source images to tileImageSize * 4
		for (Bitmap image : sourceImages) {

			// A photo whose crop throws is logged and left out, and the loop goes on with the
			// rest.
			try {
				// create a square bitmap
				Bitmap tile = Bitmap.createBitmap(tileImageSize * 4, tileImageSize * 4, Bitmap.Config.ARGB_8888);
				Canvas tileCanvas = new Canvas(tile);

				// if width > height, scale and crop horizontally
				if (image.getWidth() > image.getHeight()) {

					// Fits the height to the tile side, scales the width in proportion, then
					// shifts left by half the overflow to keep the center. For example,
					// tileImageSize 20 and a 300×200 photo give 120×80, drawn at x = -20.
					Bitmap scaledTile = ImageUtils.resizeBitmap(image, tileImageSize * 4 * image.getWidth() / image.getHeight(), tileImageSize * 4);
					tileCanvas.drawBitmap(scaledTile, Math.abs(scaledTile.getWidth() - tileImageSize * 4) / 2 * -1, 0, bitmapPaint);
				} else { // if width <= height, scale and crop vertically

					// The same crop for tall or square photos: the width fits the tile and the
					// height scales in proportion, shifted up by half the extra height. A square
					// photo gets no shift.
					Bitmap scaledTile = ImageUtils.resizeBitmap(image, tileImageSize * 4, tileImageSize * 4 * image.getHeight() / image.getWidth());
					tileCanvas.drawBitmap(scaledTile, 0, Math.abs(scaledTile.getHeight() - tileImageSize * 4) / 2 * -1, bitmapPaint);

				}

				// add new bitmap to tiles
				tiles.add(tile);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		Collections.shuffle(tiles);
		// clear main canvas
		bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Cursor into tiles. It advances once for every cell, covered ones included, and wraps
		// with a reshuffle when it runs off the end, so neighbouring blocks tend to get different
		// photos.
		int nextTile = 0;
		Collections.shuffle(tiles);
		// iterate source image pixels in tile increments

		int imageSize = (int) Math.ceil((double) bufferWidth / (double) tileImageSize);
		// One face pixel per cell. With the defaults, ceil(720 / 20) = 36, so the face is resized
		// to 36×36 and cell (x, y) stands for a 20-pixel square of the buffer.
		Bitmap scaledImage = ImageUtils.resizeBitmap(face, imageSize, imageSize);
		if (!tiles.isEmpty()) {

			// check if pixels adjacent to current pixel are same color
			int currentColor = Color.TRANSPARENT;
			// Cells already covered by a placed block, keyed as "x,y". Because the scan runs row
			// by row, a covered cell always belongs to a block that started above it or to its
			// left.
			Map<String, Integer> colorMap = new HashMap<String, Integer>();
			for (int y = 0; y < imageSize; y++) {

				for (int x = 0; x < imageSize; x++) {

					// This cell's color is the reference that every cell of a candidate block must
					// match within tolerance.
					currentColor = scaledImage.getPixel(x, y);

					// select tile
					Bitmap tile = null;
					if (nextTile >= tiles.size()) {
						nextTile = 0;
						Collections.shuffle(tiles);
					}
					tile = tiles.get(nextTile);
					nextTile++;

					// check if pixel is already colored
					if (colorMap.get(x + "," + y) != null) {
						continue;
					}

					// big square
					else if (y < imageSize - 3 && x < imageSize - 3 && colorMap.get((x + 1) + "," + y) == null && colorsMatch(currentColor, scaledImage.getPixel(x + 1, y))
							&& colorMap.get((x + 2) + "," + y) == null && colorsMatch(currentColor, scaledImage.getPixel(x + 2, y)) && colorMap.get((x + 3) + "," + y) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x + 3, y)) && colorMap.get(x + "," + (y + 1)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x, y + 1)) && colorMap.get((x + 1) + "," + (y + 1)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x + 1, y + 1)) && colorMap.get((x + 2) + "," + (y + 1)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x + 2, y + 1)) && colorMap.get((x + 3) + "," + (y + 1)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x + 3, y + 1)) && colorMap.get(x + "," + (y + 2)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x, y + 2)) && colorMap.get((x + 1) + "," + (y + 2)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x + 1, y + 2)) && colorMap.get((x + 2) + "," + (y + 2)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x + 2, y + 2)) && colorMap.get((x + 3) + "," + (y + 2)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x + 3, y + 2)) && colorMap.get(x + "," + (y + 3)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x, y + 3)) && colorMap.get((x + 1) + "," + (y + 3)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x + 1, y + 3)) && colorMap.get((x + 2) + "," + (y + 3)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x + 2, y + 3)) && colorMap.get((x + 3) + "," + (y + 3)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x + 3, y + 3))) {// place large tile
						// markup all filled
						colorMap.put(x + "," + y, currentColor);
						// 4×4 branch: x and y must be below imageSize - 3 so that x+3 and y+3 stay
						// inside the grid. All 16 cells are marked before the tile is built, so
						// later cells of the block are skipped.
						colorMap.put((x + 1) + "," + y, currentColor);
						colorMap.put((x + 2) + "," + y, currentColor);
						colorMap.put((x + 3) + "," + y, currentColor);
						colorMap.put(x + "," + (y + 1), currentColor);
						colorMap.put((x + 1) + "," + (y + 1), currentColor);
						colorMap.put((x + 2) + "," + (y + 1), currentColor);
						colorMap.put((x + 3) + "," + (y + 1), currentColor);
						colorMap.put(x + "," + (y + 2), currentColor);
						colorMap.put((x + 1) + "," + (y + 2), currentColor);
						colorMap.put((x + 2) + "," + (y + 2), currentColor);
						colorMap.put((x + 3) + "," + (y + 2), currentColor);
						colorMap.put(x + "," + (y + 3), currentColor);
						colorMap.put((x + 1) + "," + (y + 3), currentColor);
						colorMap.put((x + 2) + "," + (y + 3), currentColor);
						colorMap.put((x + 3) + "," + (y + 3), currentColor);

						// scale the tile
						Bitmap scaledTile = ImageUtils.resizeBitmap(tile, tile.getWidth(), tile.getWidth());
						// Uses the full tile side, tileImageSize*4 pixels, which spans four cells.
						// The block color is filled at alpha 200 first. On Honeycomb and later the
						// photo is drawn over it with OVERLAY so its detail shows through the
						// tint; older versions hand both bitmaps to BitmapBlender.
						Bitmap bmpColored = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Config.ARGB_8888);
						// draw the tile
						Canvas c = new Canvas(bmpColored);

						int alpha = 200;

						c.drawARGB(alpha, Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor));

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

							Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
							paint.setFilterBitmap(true);
							paint.setDither(true);
							c.drawBitmap(scaledTile, matrix, paint);
							// Placed at the block's top-left cell in buffer pixels: cell (3, 5)
							// with size 20 lands at (60, 100).
							placedTiles.add(new ColorTile(bmpColored, tileImageSize * x, tileImageSize * y, currentColor));
						} else {

							BitmapBlender bb = new BitmapBlender();
							placedTiles.add(new ColorTile(bb.blend(scaledTile, bmpColored), tileImageSize * x, tileImageSize * y, currentColor));
						}
					}
					// medium square
					else if (y < imageSize - 2 && x < imageSize - 2 && colorMap.get((x + 1) + "," + y) == null && colorsMatch(currentColor, scaledImage.getPixel(x + 1, y))
							&& colorMap.get((x + 2) + "," + y) == null && colorsMatch(currentColor, scaledImage.getPixel(x + 2, y)) && colorMap.get(x + "," + (y + 1)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x, y + 1)) && colorMap.get((x + 1) + "," + (y + 1)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x + 1, y + 1)) && colorMap.get((x + 2) + "," + (y + 1)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x + 2, y + 1)) && colorMap.get(x + "," + (y + 2)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x, y + 2)) && colorMap.get((x + 1) + "," + (y + 2)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x + 1, y + 2)) && colorMap.get((x + 2) + "," + (y + 2)) == null
							&& colorsMatch(currentColor, scaledImage.getPixel(x + 2, y + 2))) {// place medium tile
						// markup all filled
						colorMap.put(x + "," + y, currentColor);
						// 3×3 branch, tried only when the 4×4 test fails; x and y stay below
						// imageSize - 2, and nine cells are marked.
						colorMap.put((x + 1) + "," + y, currentColor);
						colorMap.put((x + 2) + "," + y, currentColor);
						colorMap.put(x + "," + (y + 1), currentColor);
						colorMap.put((x + 1) + "," + (y + 1), currentColor);
						colorMap.put((x + 2) + "," + (y + 1), currentColor);
						colorMap.put(x + "," + (y + 2), currentColor);
						colorMap.put((x + 1) + "," + (y + 2), currentColor);
						colorMap.put((x + 2) + "," + (y + 2), currentColor);

						// scale the tile
						Bitmap scaledTile = ImageUtils.resizeBitmap(tile, tile.getWidth() * 3 / 4, tile.getWidth() * 3 / 4);
						// Three quarters of the tile side, 60 pixels for size 20, so the tile
						// spans exactly three cells.
						Bitmap bmpColored = Bitmap.createBitmap(tile.getWidth() * 3 / 4, tile.getHeight() * 3 / 4, Config.ARGB_8888);
						// draw the tile
						Canvas c = new Canvas(bmpColored);

						int alpha = 200;

						c.drawARGB(alpha, Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor));

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

							Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
							paint.setFilterBitmap(true);
							paint.setDither(true);
							c.drawBitmap(scaledTile, matrix, paint);
							placedTiles.add(new ColorTile(bmpColored, tileImageSize * x, tileImageSize * y, currentColor));
						} else {

							BitmapBlender bb = new BitmapBlender();
							placedTiles.add(new ColorTile(bb.blend(scaledTile, bmpColored), tileImageSize * x, tileImageSize * y, currentColor));
						}

					}
					// small square
					else if (y < imageSize - 1 && x < imageSize - 1 && colorMap.get((x + 1) + "," + y) == null && colorsMatch(currentColor, scaledImage.getPixel(x + 1, y))
							&& colorMap.get(x + "," + (y + 1)) == null && colorsMatch(currentColor, scaledImage.getPixel(x, y + 1))
							&& colorMap.get((x + 1) + "," + (y + 1)) == null && colorsMatch(currentColor, scaledImage.getPixel(x + 1, y + 1))) {// place small tile
						// markup all filled
						colorMap.put(x + "," + y, currentColor);
						// 2×2 branch; four cells are marked.
						colorMap.put((x + 1) + "," + y, currentColor);
						colorMap.put(x + "," + (y + 1), currentColor);
						colorMap.put((x + 1) + "," + (y + 1), currentColor);

						// scale the tile
						Bitmap scaledTile = ImageUtils.resizeBitmap(tile, tile.getWidth() / 2, tile.getWidth() / 2);
						// Half the tile side, 40 pixels for size 20, spanning two cells.
						Bitmap bmpColored = Bitmap.createBitmap(tile.getWidth() / 2, tile.getHeight() / 2, Config.ARGB_8888);
						// draw the tile
						Canvas c = new Canvas(bmpColored);

						int alpha = 200;

						c.drawARGB(alpha, Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor));
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
							paint.setFilterBitmap(true);
							paint.setDither(true);
							c.drawBitmap(scaledTile, matrix, paint);
							placedTiles.add(new ColorTile(bmpColored, tileImageSize * x, tileImageSize * y, currentColor));
						} else {

							BitmapBlender bb = new BitmapBlender();
							placedTiles.add(new ColorTile(bb.blend(scaledTile, bmpColored), tileImageSize * x, tileImageSize * y, currentColor));
						}
					}
					// tiny dots
					else {
						// scale the tile
						Bitmap scaledTile = ImageUtils.resizeBitmap(tile, tile.getWidth() / 4, tile.getWidth() / 4);
						// Fallback whenever no block fits. A quarter of tileImageSize*4 is exactly
						// tileImageSize, one cell. Nothing is marked, because the scan never comes
						// back to this cell.
						Bitmap bmpColored = Bitmap.createBitmap(tile.getWidth() / 4, tile.getHeight() / 4, Config.ARGB_8888);
						// draw the tile
						Canvas c = new Canvas(bmpColored);

						int alpha = 200;

						c.drawARGB(alpha, Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor));

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
							paint.setFilterBitmap(true);
							paint.setDither(true);
							c.drawBitmap(scaledTile, matrix, paint);
							placedTiles.add(new ColorTile(bmpColored, tileImageSize * x, tileImageSize * y, currentColor));
						} else {

							BitmapBlender bb = new BitmapBlender();
							placedTiles.add(new ColorTile(bb.blend(scaledTile, bmpColored), tileImageSize * x, tileImageSize * y, currentColor));
						}
					}
				}
			}
		}
	}

	/**
	 * Compares red, green and blue separately, each within plus or minus tolerance inclusive;
	 * alpha is never compared. For example, with tolerance 10 a base red of 100 accepts 90 through
	 * 110.
	 */
	public boolean colorsMatch(int baseColor, int otherColor) {

		int red = Color.red(otherColor);
		int green = Color.green(otherColor);
		int blue = Color.blue(otherColor);

		int redB = Color.red(baseColor);
		int greenB = Color.green(baseColor);
		int blueB = Color.blue(baseColor);

		return (redB - tolerance <= red && red <= redB + tolerance && greenB - tolerance <= green && green <= greenB + tolerance && blueB - tolerance <= blue && blue <= blueB
				+ tolerance);
	}

	public Bitmap getFace() {
		return face;
	}

	public void setFace(Bitmap face) {
		this.face = face;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Does not call super, so the View's own drawn background is left unchanged. Within this class
	 * the stored color is read only by the getter and by saveImage.
	 */
	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int originalWidth = getMeasuredWidth();

		// Keeps the buffer's aspect ratio at the measured width. For example, a 1080-pixel-wide
		// view over a 720×720 buffer measures 1080×1080, and over 720×480 it measures 1080×720.
		int originalHeight = (bufferHeight * originalWidth) / bufferWidth;

		setMeasuredDimension(originalWidth, originalHeight);

		viewWidth = originalWidth;
		viewHeight = originalHeight;

		// dstRect is null only when init was skipped, as in the layout editor.
		if (dstRect != null) {

			dstRect.right = originalWidth;
			dstRect.bottom = originalHeight;
		}
	}

	/**
	 * Replaces the buffer with a new blank bitmap of this size and resets both rects. Tiles
	 * already laid out keep their positions until layoutTiles runs again.
	 */
	public void setBufferSize(int width, int height) {

		bufferWidth = width;
		bufferHeight = height;
		srcRect = new Rect(0, 0, bufferWidth, bufferHeight);
		dstRect = new Rect(0, 0, viewWidth, viewHeight);

		buffer = Bitmap.createBitmap(bufferWidth, bufferHeight, Config.ARGB_8888);
		bufferCanvas = new Canvas(buffer);
	}

	/**
	 * In layout editor previews init is skipped, leaving the paints and prefs unset; onDraw skips
	 * its work there too.
	 */
	public DrawView(Context context) {
		super(context);

		// init objects for graphics

		if (!isInEditMode()) {

			init(context);
		}

	}

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// init objects for graphics

		if (!isInEditMode()) {

			init(context);
		}

	}

	/**
	 * Returns a new bitmap of the same size holding source drawn with the given paint alpha. The
	 * destination starts fully transparent, and source itself is left unchanged.
	 */
	public Bitmap applyAlpha(Bitmap source, int alpha) {

		Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(bitmap);
		tempCanvas.drawARGB(0, 0, 0, 0);

		Paint tempPaint = new Paint();
		tempPaint.setAlpha(alpha);
		tempCanvas.drawBitmap(source, 0, 0, tempPaint);

		return bitmap;
	}

	@Override
	public void onDraw(Canvas canvas) {

		if (!isInEditMode()) {

			// start from a clear buffer, so the face is not laid over the last frame's face
			bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// draw the tiles in random order
			Collections.shuffle(placedTiles);
			for (ColorTile tile : placedTiles) {

				// placedTiles was just shuffled, so where tiles overlap, the one on top can change
				// between redraws. Each tile is drawn at its block's top-left corner in buffer
				// pixels. The face then goes on top at opacity, unscaled from the corner, and the
				// buffer is stretched from srcRect to dstRect.
				bufferCanvas.drawBitmap(tile.getBitmap(), tile.getX(), tile.getY(), strokePaint);
			}
			// draw face over
			bufferCanvas.drawBitmap(applyAlpha(face, opacity), 0, 0, strokePaint);

			// draw the pixel buffer onto the canvas
			canvas.drawBitmap(buffer, srcRect, dstRect, bitmapPaint);
		}
	}

	/**
	 * Returns the absolute path of the written PNG, or null after showing a toast if opening or
	 * writing the file fails.
	 */
	public String saveImage(String filename) {

		Bitmap savedBitmap;
		try {
			savedBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Config.ARGB_8888);
		} catch (OutOfMemoryError e) {

			System.gc();
			// On running out of memory it retries at RGB_565, which uses half the bytes per pixel
			// but has no alpha channel.
			savedBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Config.RGB_565);
		}

		Canvas newCanvas = new Canvas(savedBitmap);
		// The background fill goes down first so that transparent parts of the buffer come out in
		// backgroundColor in the saved file.
		newCanvas.drawColor(backgroundColor);

		newCanvas.drawBitmap(buffer, 0, 0, this.bitmapPaint);

		File newImage = getOutputFile(filename);

		try {

			OutputStream fOut = new FileOutputStream(newImage);
			try {
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				savedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
			} finally {
				fOut.close();
			}

		}
		// catching exception
		catch (FileNotFoundException fnfe) {

			Toast.makeText(getContext(), fnfe.getMessage(), Toast.LENGTH_LONG).show();
			fnfe.printStackTrace();
			return null;
		}
		// catching exception
		catch (IOException ioe) {

			Toast.makeText(getContext(), ioe.getMessage(), Toast.LENGTH_LONG).show();
			return null;
		}

		// return absolute path of new image
		return newImage.getAbsolutePath();
	}

	/**
	 * Uses Pictures/facecollage on external storage when available, otherwise the same path under
	 * the app's files directory. A failed createNewFile only shows a toast and the File is still
	 * returned. saveImage overwrites an existing file of that name.
	 */
	public File getOutputFile(String filename) {

		File newImage;
		if (ImageUtils.isExternalStorageAvailable()) {

			File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "facecollage");
			if (!dir.exists()) {
				dir.mkdirs();
			}

			newImage = new File(dir, filename + ".png");
			try {
				newImage.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		} else {

			File dir = new File(getContext().getFilesDir() + File.separator + "Pictures" + File.separator + "facecollage");
			if (!dir.exists()) {
				dir.mkdirs();
			}

			newImage = new File(dir, filename + ".png");
			try {

				newImage.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}

		return newImage;
	}

	/**
	 * Takes an alpha from 0 to 255 that applyAlpha uses for the face on the next draw.
	 */
	public void setOpacity(int value) {
		opacity = value;

	}

}
