/*
 * Turns each pixel into opaque white or black, depending on whether its weighted luminance reaches
 * threshold.
 */
package filters;

public class ThresholdFilter implements PixelFilter {
	int threshold = 128;

	@Override
	public void apply(PixelMap p) {
		int pixels[] = p.getPixels();

		for(int i=0; i < pixels.length; i++) {
			int rgb = pixels[i];
			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = rgb & 0xFF;

			// The weights sum to 256, so mid-grey 128 stays 128 and turns white.
			int gray = (r * 77 + g * 151 + b * 28) >> 8;

			pixels[i] = gray >= threshold ? 0xffffffff : 0xff000000;
		}

	}

}
