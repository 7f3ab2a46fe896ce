/*
 * Multiplies each pixel's red, green and blue by a gain for that channel, in place, clamps each
 * result to 0–255 and forces alpha to 255.
 */
package filters;

public class ChannelGainFilter implements PixelFilter {
    float blueGain = 1.1f;
    float greenGain = 1.0f;
    float redGain = 1.0f;

    @Override
    public void apply(PixelMap pixelMap) {
        int[] pixels = pixelMap.getPixels();
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int red = (int) (((float) ((pixel >> 16) & 255)) * this.redGain);
            int green = (int) (((float) ((pixel >> 8) & 255)) * this.greenGain);
            int blue = (int) (((float) (pixel & 255)) * this.blueGain);
            // The products are truncated toward zero: blue 240 times 1.1 gives 264, which clamps
            // to 255, while blue 100 gives 110.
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
            // -16777216 sets the top byte to 255, so any input alpha is replaced by full opacity.
            pixels[i] = ((-16777216 | (red << 16)) | (green << 8)) | blue;
        }
    }
}
