/*
 * Ordered dithering: each value snaps to one of four evenly spaced levels, taking the upper one
 * when its position between levels exceeds the value of its cell in a 4×4 threshold pattern tiled
 * over the image. The constructor precomputes per-value tables, so apply only indexes arrays. By
 * default the channel average is dithered, giving gray; with grayscale set, each channel is
 * dithered on its own.
 */
package filters;

public class DitherFilter implements PixelFilter {

	private boolean grayscale = false;
	private int[] thresholdMatrix;
	private int matrixRows = 4;
	private int matrixCols = 4;
	private int levels = 4;
	private int[] levelValues;
	private int[] levelIndex;
	private int thresholdMap[];

	public DitherFilter() {
		int bayerMatrix[] = new int[] { 0, 14, 3, 13, 11, 5, 8, 6, 12, 2, 15, 1, 7, 9, 4, 10 };
		thresholdMatrix = new int[bayerMatrix.length];
		for( int i = 0; i < bayerMatrix.length; i++ ) {
			thresholdMatrix[i] = bayerMatrix[i];
		}
		// The matrix is taken as square: 16 entries give 4 rows and 4 columns.
		matrixRows = matrixCols = (int) Math.sqrt(bayerMatrix.length);

		// levels
		levelValues = new int[levels];
		for( int i = 0; i < levels; i++ ) {
			// With 4 levels this gives 0, 85, 170 and 255.
			levelValues[i] = 255 * i / (levels - 1);
		}

		// cached color lookups for channels
		levelIndex = new int[256];
		thresholdMap = new int[256];
		// thresholdMap holds the remainder above the lower level, rescaled to 0–16 and rounded;
		// for 100 that is level index 1 (85) with map 3, so 3 of 16 cells step up to 170.
		int thresholdLevels = matrixRows * matrixCols + 1;
		for( int i = 0; i < 256; i++ ) {
			// Example 200: base index 2 (170), threshold 6, so cells below 6 step up to 255.
			// Only 255 reaches index 3, and its threshold is 0, keeping +1 inside levelValues.
			levelIndex[i] = (levels - 1) * i / 255;
			thresholdMap[i] = (((levels - 1) * i - levelIndex[i] * 255) * (thresholdLevels - 1) + 127) / 255;
		}
	}

	@Override
	public void apply(PixelMap p) {
		int[] pixels = p.getPixels();

		for( int y = 0; y < p.getHeight(); y++ ) {
			int offset = y * p.getWidth();
			for( int x = 0; x < p.getWidth(); x++ ) {
				int idx = offset + x;
				int rgb = pixels[idx];

				int r = (rgb >> 16) & 0xFF;
				int g = (rgb >> 8) & 0xFF;
				int b = rgb & 0xFF;

				int limit = thresholdMatrix[(y % matrixRows) * matrixCols + (x % matrixCols)];

				if( grayscale ) {
					r = levelValues[thresholdMap[r] > limit ? levelIndex[r] + 1 : levelIndex[r]];
					g = levelValues[thresholdMap[g] > limit ? levelIndex[g] + 1 : levelIndex[g]];
					b = levelValues[thresholdMap[b] > limit ? levelIndex[b] + 1 : levelIndex[b]];
				}
				else {
					int avg = (r + g + b) / 3;
					r = g = b = levelValues[thresholdMap[avg] > limit ? levelIndex[avg] + 1 : levelIndex[avg]];
				}

				// combine back into pixels array
				pixels[idx] = 0xff000000 | (b << 16) | (g << 8) | r;

			}
		}

	}
}
