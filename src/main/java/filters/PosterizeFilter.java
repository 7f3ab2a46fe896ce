/*
 * Posterizes in place: each channel is rounded to the nearest multiple of a step and capped at
 * 255, with alpha forced opaque.
 */
package filters;

public class PosterizeFilter implements PixelFilter {
	int levels;

	public PosterizeFilter(int levels) {
		this.levels = levels;
	}

	@Override
	public void apply(PixelMap p) {
		int pixels[] = p.getPixels();
		// levels must be at least 2, since 1 makes the divisor zero; levels 4 gives step 85, so
		// channel 100 becomes 85 and 130 becomes 170.
		int step = 255 / (levels - 1);

		for(int i=0; i < pixels.length; i++) {
			int rgb = pixels[i];
			// quantise each channel to the nearest of the levels
			int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) / (float) step) * step);
			int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) / (float) step) * step);
			int b = Math.min(255, Math.round((rgb & 0xFF) / (float) step) * step);

			pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}

	}

}
