/*
 * Applies an overlay-style tone curve to each channel with its own level: values below 128 map
 * from 0 up to about the level, and values from 128 rise from about the level to 255. Integer
 * division truncates each step.
 */
package filters;

public class OverlayFilter implements PixelFilter {
	int redLevel = 50;
	int greenLevel = 108;
	int blueLevel = 6;

	@Override
	public void apply(PixelMap p) {
		int pixels[] = p.getPixels();

		for(int i=0; i < pixels.length; i++) {
			int rgb = pixels[i];
			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = rgb & 0xFF;

			if(r < 128) {
				// Red level 50: input 255 stays 255, input 96 gives 37.
				r = Math.min(255, 2 * redLevel * r / 255);
			}
			else {
				r = Math.min(255, 255 - 2 * (255 - redLevel) * (255 - r) / 255);
			}
			if(g < 128) {
				g = Math.min(255, 2 * greenLevel * g / 255);
			}
			else {
				// Green level 108: input 200 gives 192.
				g = Math.min(255, 255 - 2 * (255 - greenLevel) * (255 - g) / 255);
			}
			if(b < 128) {
				// With level 6, inputs below 128 end at most at 5.
				b = Math.min(255, 2 * blueLevel * b / 255);
			}

			else {
				b = Math.min(255, 255 - 2 * (255 - blueLevel) * (255 - b) / 255);
			}

			// clamp
			if(r < 0)  { r=0; }
			if(r > 255) { r=255; }
			if(b < 0) { b=0; }
			if(b > 255) { b=255; }
			if(g < 0) { g=0; }
			if(g > 255) { g=255; }

			pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;

		}//for
	}

}//Overlay
