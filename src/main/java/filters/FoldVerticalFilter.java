/*
 * Mirrors the top half of the image onto the bottom half, copying the pixels first and then
 * filling each position from the row mapPoint picks; columns are unchanged.
 */
package filters;

import app.core.PointD;
import app.core.SizeD;

public class FoldVerticalFilter implements PixelFilter  {
	
	/**
	 * With height 8, rows 5–7 read rows 3–1, and row 4 keeps itself.
	 */
	private PointD mapPoint(int x, int y, SizeD size) {
		PointD newPt = null;

		double newY = y;

		// start folding halfway
		if(y > (size.getHeight()/2)) {
			// flip
			newY = size.getHeight()-y;
		}//if

		newPt = new PointD(x, newY);

		return newPt;
	}

	@Override
	public void apply(PixelMap p) {
		int pixels[] = p.getPixels();
		int tmp[] = new int[pixels.length];

		// make tmp copy of all pixels;
		System.arraycopy(pixels, 0, tmp, 0, pixels.length);

		int w = p.getWidth();
		int h = p.getHeight();
		int sourceIndex = 0;

		SizeD size = new SizeD(w, h);

		for(int y=0; y < h; y++) {
			for(int x=0; x < w; x++) {

				PointD pt = mapPoint(x, y, size);

				sourceIndex = (int)pt.getY() * w + (int)pt.getX();
				int index = y * w + x;
				pixels[index] = tmp[sourceIndex];
			}
		}

	}//apply
}
