/*
 * Turns each pixel into a warm-tinted gray in place: a weighted luminance plus 40 for red and 20
 * for green, minus 30 for blue, clamped, with alpha 255.
 */
package filters;

public class GrayTintFilter implements PixelFilter {
    @Override
    public void apply(PixelMap pixelMap) {
        int[] pixels = pixelMap.getPixels();
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // The weights 77, 151 and 28 sum to 256, so the shift by 8 keeps gray within 0–255;
            // white gives 255 and becomes (255, 255, 225).
            int gray = (((((pixel >> 16) & 255) * 77) + (((pixel >> 8) & 255) * 151)) + ((pixel & 255) * 28)) >> 8;
            int red = gray + 40;
            int green = gray + 20;
            if (red > 255) {
                red = 255;
            }
            if (green > 255) {
                green = 255;
            }
            if (gray > 255) {
                gray = 255;
            }
            int blue = gray - 30;
            if (blue < 0) {
                blue = 0;
            }
            if (blue > 255) {
                blue = 255;
            }
            pixels[i] = (-16777216 | (red << 16)) | (green << 8) | blue;
        }
    }
}
