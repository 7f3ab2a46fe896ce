/*
 * Maps each pixel to the gray of its inverted colour, tinted: red and green sit 20 above that gray
 * and blue 20 below, clamped, with alpha 255.
 */
package filters;

public class NegativeGrayFilter implements PixelFilter {
    @Override
    public void apply(PixelMap pixelMap) {
        int[] pixels = pixelMap.getPixels();
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // Each channel is inverted before weighting, so black gives gray 255 and becomes (255,
            // 255, 235), while white gives 0 and becomes (20, 20, 0).
            int gray = (((255 - ((pixel >> 16) & 255)) * 77) + ((255 - ((pixel >> 8) & 255)) * 151) + ((255 - (pixel & 255)) * 28)) >> 8;
            int blue = gray - 20;
            if (blue < 0) {
                blue = 0;
            }
            gray += 20;
            int red = gray > 255 ? 255 : gray;
            int green = 255;
            if (gray <= 255) {
                green = gray;
            }
            pixels[i] = (-16777216 | (red << 16)) | (green << 8) | blue;
        }
    }
}
