/*
 * Per pixel, keeps 70% of each channel's distance from the three-channel average, multiplies blue
 * by 1.2, then applies brightness and contrast and clamps to 0–255, writing the result back into
 * the PixelMap's array.
 */
package filters;

public class ColorBoostFilter implements PixelFilter {

	float redGain = 1.0f;
	float greenGain = 1.0f;
	float blueGain = 1.2f;

	float saturation = .7f;
	float brightness = .8f;
	float contrast = 1.25f;

	@Override
	public void apply(PixelMap p) {
		int[] pixels = p.getPixels();

		for( int i = 0; i < pixels.length; i++ ) {
			int rgb = pixels[i];

			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = rgb & 0xFF;

			// Integer average, so a gray pixel passes the saturation step unchanged.
			int avg = (r + g + b) / 3;

			r = (int) (avg + saturation * (r - avg));
			g = (int) (avg + saturation * (g - avg));
			b = (int) (avg + saturation * (b - avg));

			// color effect applied after saturation
			r = (int) (redGain * r);
			g = (int) (greenGain * g);
			b = (int) (blueGain * b);

			// brightness
			r = (int) (r * brightness);
			b = (int) (b * brightness);
			g = (int) (g * brightness);

			// contrast
			b = (int) ((b - .5f) * contrast + .5f);
			r = (int) ((r - .5f) * contrast + .5f);
			g = (int) ((g - .5f) * contrast + .5f);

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

			// White traces to (254,254,255): the gain lifts blue to 306, brightness gives 204 and
			// 244, and contrast gives 254 and 304, which clamps.
			pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}

	}// apply

}
