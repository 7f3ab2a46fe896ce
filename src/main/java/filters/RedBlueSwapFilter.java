/*
 * Swaps the red and blue channels of each pixel in place, leaves green as it is and forces alpha
 * to 255; (10, 20, 30) becomes (30, 20, 10).
 */
package filters;

public class RedBlueSwapFilter implements PixelFilter {
    @Override
    public void apply(PixelMap pixelMap) {
        int[] pixels = pixelMap.getPixels();
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            pixels[i] = ((-16777216 | ((pixel & 255) << 16)) | (((pixel >> 8) & 255) << 8)) | ((pixel >> 16) & 255);
        }
    }
}
