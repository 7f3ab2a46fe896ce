/*
 * Replaces each pixel with opaque gray from weights 77, 151 and 28, which sum to 256, so the shift
 * by 8 keeps white at 255.
 */
package filters;

public class GrayscaleFilter implements PixelFilter {

	@Override
	public void apply(PixelMap p) {
		int pixels[] = p.getPixels();

		for(int i=0; i < pixels.length; i++) {
			int rgb = pixels[i];
			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = rgb & 0xFF;

			int gray = (int)(r * 77.0 + g * 151.0 + b * 28.0) >> 8;
			pixels[i] = 0xff000000 | (gray << 16) | (gray << 8) | gray;
		}

	}//apply

}
