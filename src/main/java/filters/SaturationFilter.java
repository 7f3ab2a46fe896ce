/*
 * Raises saturation with a blue tint, in place. Each channel moves 1.5 times further from the
 * integer average and is scaled by its own factor. It then goes through a 0.8-and-1.25 step with
 * truncation, and is clamped to 0–255 with alpha 255.
 */
package filters;

public class SaturationFilter implements PixelFilter {
    float blueScale = 1.2f;
    float greenScale = 0.9f;
    float redScale = 0.9f;
    float saturation = 1.5f;

    @Override
    public void apply(PixelMap pixelMap) {
        int[] pixels = pixelMap.getPixels();
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int red = (pixel >> 16) & 255;
            int green = (pixel >> 8) & 255;
            int blue = pixel & 255;
            // Integer division truncates: (10, 20, 31) gives an average of 20.
            int average = ((red + green) + blue) / 3;
            // Example: (100, 100, 200) has average 133, giving red 83·0.9 = 74, green 74 and blue
            // 233·1.2 = 279.
            int adjustedRed = (int) (((int) ((red - average) * this.saturation + average)) * this.redScale);
            int adjustedGreen = (int) (((int) ((green - average) * this.saturation + average)) * this.greenScale);
            int adjustedBlue = (int) (((int) (this.saturation * (blue - average) + average)) * this.blueScale);
            // The 0.8 step truncates before the 1.25 step, so 74 comes back as 73 and 279 as 278,
            // which clamps to 255; the example pixel ends as (73, 73, 255).
            int outRed = (int) ((((int) (adjustedRed * 0.8f)) - 0.5f) * 1.25f + 0.5f);
            int outBlue = (int) ((((int) (adjustedBlue * 0.8f)) - 0.5f) * 1.25f + 0.5f);
            int outGreen = (int) ((((int) (adjustedGreen * 0.8f)) - 0.5f) * 1.25f + 0.5f);
            // Values pushed below the average can go negative, for example when a channel is far
            // under it, and these clamp to 0.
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
