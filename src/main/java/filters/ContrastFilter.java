/*
 * Raises contrast in place by scaling each channel's distance from 128 by contrast, clamping to
 * 0–255 and forcing alpha opaque.
 */
package filters;

public class ContrastFilter implements PixelFilter {
	float contrast = 1.5f;

	@Override
	public void apply(PixelMap p) {
		int pixels[] = p.getPixels();

		for(int i=0; i < pixels.length; i++) {
			int rgb = pixels[i];
			// stretch each channel around mid-grey
			int r = clamp((((rgb >> 16) & 0xFF) - 128) * contrast + 128);
			int g = clamp((((rgb >> 8) & 0xFF) - 128) * contrast + 128);
			int b = clamp(((rgb & 0xFF) - 128) * contrast + 128);

			pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}

	}

	private static int clamp(float v) {
		if(v < 0) { return 0; }
		if(v > 255) { return 255; }
		return (int) v;
	}

}
