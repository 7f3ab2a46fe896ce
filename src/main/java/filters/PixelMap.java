/*
 * Wraps a bitmap for the filters: the constructors make a mutable ARGB_8888 copy and read its
 * pixels into an int array, filters edit that array through getPixels, and toBitmap writes it
 * back. Changes reach the bitmap only when toBitmap is called.
 */
package filters;

import android.graphics.Bitmap;

public class PixelMap {
	Bitmap bitmap;
	int[] pixels;

	public PixelMap(Bitmap bitmap) {
		this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		this.bitmap.setHasAlpha(false);
		// One int per pixel; the row stride equals the width, so pixel (x,y) sits at y*width+x.
		pixels = new int[this.bitmap.getWidth()*this.bitmap.getHeight()];
		this.bitmap.getPixels(pixels, 0, this.bitmap.getWidth(), 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
	}

	public PixelMap(Bitmap bitmap, boolean hasAlpha) {
		this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		this.bitmap.setHasAlpha(hasAlpha);
		pixels = new int[this.bitmap.getWidth()*this.bitmap.getHeight()];
		this.bitmap.getPixels(pixels, 0, this.bitmap.getWidth(), 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
	}
	// get pixels back from filters
	public int[] getPixels() {
		return pixels;
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public Bitmap toBitmap() {
		// apply pixels back to bitmap
		bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

		return bitmap;
	}

}
