/*
 * Mirrors the image left to right: apply snapshots the pixels, then writes each position from the
 * column mapPoint returns, so reads never see overwritten values.
 */
package filters;

import app.core.PointD;
import app.core.SizeD;

public class HorizontalFlipFilter implements PixelFilter {

	/**
	 * Column x takes column width-1-x; with width 4, columns 0 and 3 swap, as do 1 and 2.
	 */
	private PointD mapPoint(int x, int y, SizeD size) {
		PointD newPt = new PointD(size.getWidth() - 1 - x, y);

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
				if(sourceIndex < pixels.length && index < pixels.length) {
					pixels[index] = tmp[sourceIndex];
				}
			}
		}

	}//apply

}
