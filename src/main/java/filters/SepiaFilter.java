/*
 * Tints pixels sepia in place: each output channel is a weighted sum of input red, green and blue,
 * capped at 255.
 */
package filters;

public class SepiaFilter implements PixelFilter {

	@Override
	public void apply(PixelMap p) {
		int pixels[] = p.getPixels();

		for(int i=0; i < pixels.length; i++) {
			int rgb = pixels[i];
			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = rgb & 0xFF;

			int sr = (int) (r * 0.393f + g * 0.769f + b * 0.189f);
			int sg = (int) (r * 0.349f + g * 0.686f + b * 0.168f);
			int sb = (int) (r * 0.272f + g * 0.534f + b * 0.131f);

			// The sums are never negative, so only the top is capped; white would give about 344
			// red.
			if(sr > 255) { sr=255; }
			if(sg > 255) { sg=255; }
			if(sb > 255) { sb=255; }

			pixels[i] = 0xff000000 | (sr << 16) | (sg << 8) | sb;
		}

	}

}
