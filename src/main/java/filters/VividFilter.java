/*
 * Raises saturation and strengthens blue, in place. Each channel is pushed 1.5 times further from
 * the integer average and scaled by 1.2 for blue and 1.0 for the others. It then goes through a
 * 0.8-and-1.25 step with truncation, and is clamped to 0–255 with alpha 255.
 */
package filters;

public class VividFilter implements PixelFilter {
    float blueScale = 1.2f;
    float greenScale = 1.0f;
    float redScale = 1.0f;
    float saturation = 1.5f;

    @Override
    public void apply(PixelMap pixelMap) {
        int[] pixels = pixelMap.getPixels();
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int red = (pixel >> 16) & 255;
            int green = (pixel >> 8) & 255;
            int blue = pixel & 255;
            // Integer division truncates the average, so (10, 20, 31) gives 20.
            int average = ((red + green) + blue) / 3;
            // Example: (200, 100, 0) has average 100, giving adjusted red 250, green 100 and blue
            // -50·1.2 = -60.
            int adjustedRed = (int) (((int) ((red - average) * this.saturation + average)) * this.redScale);
            int adjustedGreen = (int) (((int) ((green - average) * this.saturation + average)) * this.greenScale);
            int adjustedBlue = (int) (((int) (this.saturation * (blue - average) + average)) * this.blueScale);
            // Truncating after the 0.8 step can return one less: 250 gives 249 and 100 gives 99,
            // while -60 gives -60 and clamps to 0, so the example ends as (249, 99, 0).
            int outRed = (int) ((((int) (adjustedRed * 0.8f)) - 0.5f) * 1.25f + 0.5f);
            if (outRed > 255) {
                outRed = 255;
            }
            int outBlue = (int) ((((int) (adjustedBlue * 0.8f)) - 0.5f) * 1.25f + 0.5f);
            if (outBlue > 255) {
                outBlue = 255;
            }
            int outGreen = (int) ((((int) (adjustedGreen * 0.8f)) - 0.5f) * 1.25f + 0.5f);
            if (outGreen > 255) {
                outGreen = 255;
            }
            if (outRed < 0) {
                outRed = 0;
            }
            if (outRed > 255) {
                outRed = 255;
            }
            if (outBlue < 0) {
                outBlue = 0;
            }
            if (outBlue > 255) {
                outBlue = 255;
            }
            if (outGreen < 0) {
                outGreen = 0;
            }
            if (outGreen > 255) {
                outGreen = 255;
            }
            pixels[i] = ((-16777216 | (outRed << 16)) | (outGreen << 8)) | outBlue;
        }
    }
}
