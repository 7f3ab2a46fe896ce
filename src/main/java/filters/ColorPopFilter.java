/*
 * Boosts saturation and tints each pixel in place. Each channel is pushed 1.5 times further from
 * the pixel's average and scaled by its own factor. It then goes through a scale-down and scale-up
 * step, is clamped to 0–255, and is written back with alpha 255.
 */
package filters;

public class ColorPopFilter implements PixelFilter {
    float blueScale = 0.9f;
    float greenScale = 1.1f;
    float redScale = 1.2f;
    float saturation = 1.5f;

    @Override
    public void apply(PixelMap pixelMap) {
        int[] pixels = pixelMap.getPixels();
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int red = (pixel >> 16) & 255;
            int green = (pixel >> 8) & 255;
            int blue = pixel & 255;
            // The sum is divided as an int before becoming a float, so the average is truncated:
            // (10, 20, 31) gives 20.0.
            float average = ((red + green) + blue) / 3;
            // Example: (200, 100, 0) has average 100, giving adjusted values red 250·1.2 = 300,
            // green 100·1.1 = 110 and blue -50·0.9 = -45.
            int adjustedRed = (int) (((int) ((red - average) * this.saturation + average)) * this.redScale);
            int adjustedGreen = (int) (((int) ((green - average) * this.saturation + average)) * this.greenScale);
            int adjustedBlue = (int) (((int) (this.saturation * (blue - average) + average)) * this.blueScale);
            // Multiplying by 0.8 with truncation and then by 1.25 can return a value one lower, so
            // 300 gives 299, which clamps to 255, and 110 gives 109; the example pixel ends as
            // (255, 109, 0).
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
