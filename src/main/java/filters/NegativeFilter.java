/*
 * Inverts each channel and multiplies it by 1.55, clamping at 255, so the image becomes an
 * over-brightened negative.
 */
package filters;

public class NegativeFilter implements PixelFilter {
	float strength = 1.55f;

	@Override
	public void apply(PixelMap p) {
		int pixels[] = p.getPixels();

		for(int i=0; i<pixels.length;  i++) {
			int rgb = pixels[i];
			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = rgb & 0xFF;

			r = (int) ((255 -r) * strength);
			b = (int) ((255 - b) * strength);
			g = (int) ((255 - g) * strength);

			// Any channel at 90 or below inverts to at least 255 and clips; 91 gives 254.
			if(r < 0) { r=0; }
			if(r > 255) { r=255; }
			if(b < 0) { b=0; }
			if(b > 255) { b=255; }
			if(g < 0) { g=0; }
			if(g > 255) { g=255; }

			pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}

	}

}
