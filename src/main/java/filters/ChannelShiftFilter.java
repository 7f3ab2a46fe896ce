/*
 * Adds 20 to red and green and subtracts 20 from blue for each pixel in place, clamping to 0–255
 * and forcing alpha to 255.
 */
package filters;

public class ChannelShiftFilter implements PixelFilter {
    @Override
    public void apply(PixelMap pixelMap) {
        int[] pixels = pixelMap.getPixels();
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int red = ((pixel >> 16) & 255) + 20;
            int blue = (pixel & 255) - 20;
            int green = ((pixel >> 8) & 255) + 20;
            // Example: (250, 10, 5) becomes (270, 30, -15) and clamps to (255, 30, 0).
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
            pixels[i] = (((red << 16) | -16777216) | (green << 8)) | blue;
        }
    }
}
