/*
 * Turns each pixel into weighted gray, scales that gray per channel into a tint, raises red and
 * blue to minimum values, then applies gain and contrast and clamps, so every output color lies
 * along one tinted ramp.
 */
package filters;

public class ShadowFilter implements PixelFilter {

	int redScale = 235;
	int greenScale = 230;
	int blueScale = 100;

	int redFloor = 130;
	int greenFloor = 0;
	int blueFloor = 70;

	float gain = 1.0f;
	float contrast = 1.5f;

	@Override
	public void apply(PixelMap p) {
		int[] pixels = p.getPixels();

		for( int i = 0; i < pixels.length; i++ ) {
			int rgb = pixels[i];

			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = rgb & 0xFF;

			// The weights sum to 256, so the shift keeps gray within 0–255.
			int gray = (r * 77 + g * 151 + b * 28) >> 8;

			// midtone scale
			r = redScale * gray / 255;
			g = greenScale * gray / 255;
			b = blueScale * gray / 255;

			// raise to floor
			r = Math.max(redFloor, r);
			g = Math.max(greenFloor, g);
			b = Math.max(blueFloor, b);

			// brightness, contrast
			r = (int) (((int) (r * gain) - .5f) * contrast + .5f);
			g = (int) (((int) (g * gain) - .5f) * contrast + .5f);
			b = (int) (((int) (b * gain) - .5f) * contrast + .5f);

			// clamp
			if( r < 0 ) {
				r = 0;
			}
			if( r > 255 ) {
				r = 255;
			}
			if( b < 0 ) {
				b = 0;
			}
			if( b > 255 ) {
				b = 255;
			}
			if( g < 0 ) {
				g = 0;
			}
			if( g > 255 ) {
				g = 255;
			}

			// Traced: black becomes (194,0,104), and white becomes (255,255,149).
			pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}

	}// apply

}
