/*
 * Speckles the image: a table of random values 0–49 is built once, and each apply walks it from a
 * random start, wrapping at the end, using one entry per pixel.
 */
package filters;

import java.util.Random;

public class NoiseFilter implements PixelFilter {
	static int noiseSize = 10000;
	Random ran;
	int noise[];

	public NoiseFilter() {
		ran = new Random();
		noise = new int[noiseSize];
		for(int i=0; i < noiseSize;i++) {
			noise[i] = ran.nextInt(50);
		}
	}

	@Override
	public void apply(PixelMap p) {
		int pixels[] = p.getPixels();
		int nc = ran.nextInt(noiseSize);
		for(int i=0; i<pixels.length; i++) {
			int rgb = pixels[i];
			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = rgb & 0xFF;

			nc++;
			if(nc >= noiseSize) {
				nc = 0;
			}

			int ns = noise[nc];
			int noiseVal = 0;
			// Only entries 1 and 2 act, each about once in 50; 1 darkens all channels by 25, and 2
			// lightens them by 25.
			if(ns == 1) {
				noiseVal= 25;
			}
			if(ns == 2) {
				noiseVal = -25;
			}

			r = r - noiseVal;
			b = b - noiseVal;
			g = g - noiseVal;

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
