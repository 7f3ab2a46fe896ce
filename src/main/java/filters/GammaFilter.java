/*
 * Applies a power curve to each channel in place: the value is scaled to 0–1, raised to gamma,
 * scaled back to 0–255 and truncated, with alpha forced to 255.
 */
package filters;

public class GammaFilter implements PixelFilter {
    float gamma = 2.0f;

    @Override
    public void apply(PixelMap pixelMap) {
        int[] pixels = pixelMap.getPixels();
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // With gamma 2, a value of 128 becomes (128/255)²·255 ≈ 64.25, truncated to 64; 0 and
            // 255 stay fixed, and no value gets brighter.
            int red = (int) (Math.pow(((double) ((pixel >> 16) & 255)) / 255.0d, (double) this.gamma) * 255.0d);
            int green = (int) (Math.pow(((double) ((pixel >> 8) & 255)) / 255.0d, (double) this.gamma) * 255.0d);
            int blue = (int) (Math.pow(((double) (pixel & 255)) / 255.0d, (double) this.gamma) * 255.0d);
            if (red < 0) {
                red = 0;
            }
            if (red > 255) {
                red = 255;
            }
            if (blue < 0) {
                blue = 0;
            }
            if (blue > 255) {
                blue = 255;
            }
            if (green < 0) {
                green = 0;
            }
            if (green > 255) {
                green = 255;
            }
            pixels[i] = ((-16777216 | (red << 16)) | (green << 8)) | blue;
        }
    }
}
