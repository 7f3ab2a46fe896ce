/*
 * Brightens pixels in place by adding a share of each pixel's luminance to all three channels,
 * then clamping and forcing alpha opaque.
 */
package filters;

public class LuminanceBoostFilter implements PixelFilter {
	float boost = .3f;

	@Override
	public void apply(PixelMap p) {
		int pixels[] = p.getPixels();

		for(int i=0; i < pixels.length; i++) {
			int rgb = pixels[i];
			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = rgb & 0xFF;

			// The weights sum to 256, so the shift by 8 gives a 0–255 weighted mean; white gives
			// (255 × 256) >> 8 = 255.
			float lum = (r * 77 + g * 151 + b * 28) >> 8;

			// Adds 30% of luminance to every channel, e.g. lum 200 adds 60; a white pixel reaches
			// 331 before the clamp.
			r = (int) (r + lum*boost);
			g = (int) (g + lum*boost);
			b = (int) (b + lum*boost);

			// clamp
			if(r < 0) { r=0; }
			if(r > 255) { r=255; }
			if(b < 0) { b=0; }
			if(b > 255) { b=255; }
			if(g < 0) { g=0; }
			if(g > 255) { g=255; }

			pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}

	}//apply


}
