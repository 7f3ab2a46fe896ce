/*
 * Mirrors the left half of the image onto the right half: apply copies the pixels, then fills each
 * position from the source column mapPoint picks, leaving rows unchanged.
 */
package filters;

import app.core.PointD;
import app.core.SizeD;

public class FoldHorizontalFilter implements PixelFilter  {

	/**
	 * With width 10, columns 6–9 read columns 4–1, and column 5 keeps itself.
	 */
	private PointD mapPoint(int x, int y, SizeD size) {
		PointD newPt = null;

		double newX = x;
		// start folding halfway
		if(x > (size.getWidth()/2)) {
			// flip
			newX = size.getWidth()-x;
		}//if

		newPt = new PointD(newX, y);

		return newPt;
	}

	@Override
	public void apply(PixelMap p) {
		int pixels[] = p.getPixels();
		// The copy keeps reads from seeing pixels already overwritten.
		int tmp[] = new int[pixels.length];

		// make tmp copy of all pixels;
		System.arraycopy(pixels, 0, tmp, 0, pixels.length);

	    int w = p.getWidth();
	    int h = p.getHeight();
	    int sourceIndex = 0;

	    SizeD size = new SizeD(w,h);

	    for(int y=0; y < h; y++) {
	    	for(int x=0; x < w; x++)  {

	    		PointD pt = mapPoint(x, y, size);

	    		sourceIndex = (int)pt.getY() * w + (int)pt.getX();
				int index = y * w + x;
				pixels[index] = tmp[sourceIndex];
			}
		}

	}//apply
}
