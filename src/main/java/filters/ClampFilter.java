/*
 * Mutes each pixel's color toward its channel average, lifts green and blue to a minimum, then
 * scales brightness and contrast and clamps to 0–255, rewriting the PixelMap's pixel array in
 * place.
 */
package filters;

public class ClampFilter implements PixelFilter {

	int redFloor = 0;
	int greenFloor = 80;
	int blueFloor = 80;

	float saturation = .3f;
	float brightness = .8f;
	float contrast = 1.75f;

	@Override
	public void apply(PixelMap p) {
		int pixels[] = p.getPixels();

		for(int i=0; i < pixels.length; i++) {
			int rgb = pixels[i];
			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = rgb & 0xFF;

			int avg = (r + g + b) / 3;

			r = (int) (avg + saturation*(r-avg));
			g = (int) (avg + saturation*(g-avg));
			b = (int) (avg + saturation*(b-avg));

			// suppress
			r = Math.max(redFloor, r);
			g = Math.max(greenFloor, g);
			b = Math.max(blueFloor, b);

			// brightness, contrast
			b = (int) (((int)(b * brightness)-.5f)*contrast+.5f);
			r = (int) (((int)(r * brightness)-.5f)*contrast+.5f);
			g = (int) (((int)(g * brightness)-.5f)*contrast+.5f);

			// clamp
			if(r < 0) { r=0; }
			if(r > 255) { r=255; }
			if(b < 0) { b=0; }
			if(b > 255) { b=255; }
			if(g < 0) { g=0; }
			if(g > 255) { g=255; }

			// Alpha is forced opaque. Traced from black: the floors give (0,80,80), and brightness
			// and contrast give (0,111,111); a channel at 255 reaches 356 and is clamped above.
			pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}

	}//apply

}
