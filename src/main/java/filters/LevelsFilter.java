/*
 * Converts each pixel to weighted gray, then scales it by brightness and contrast and clamps, so
 * all three channels get the same value and the output stays gray.
 */
package filters;

public class LevelsFilter implements PixelFilter {
	float brightness = .8f;
	float contrast = 1.50f;

	@Override
	public void apply(PixelMap p) {
		int pixels[] = p.getPixels();

		for(int i=0; i < pixels.length; i++) {
			int rgb = pixels[i];
			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = rgb & 0xFF;

			float gray = (r * 77 + g * 151 + b * 28) >> 8;

			// brightness, contrast
			b = (int) (((int)(gray * brightness)-.5f)*contrast+.5f);
			r = (int) (((int)(gray * brightness)-.5f)*contrast+.5f);
			g = (int) (((int)(gray * brightness)-.5f)*contrast+.5f);

			// clamp
			if(r < 0)  {  r=0; }
			if(r > 255) { r=255; }
			if(b < 0) {  b=0; }
			if(b > 255) { b=255; }
			if(g < 0) {  g=0; }
			if(g > 255) { g=255; }

			// Gray 100 becomes 119; gray 255 reaches 305 and clamps to 255.
			pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}

	}//Levels


}
