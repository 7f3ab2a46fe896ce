package filters;

/**
 * First moves each channel 30% of the way toward the average, which keeps it within 0–255. Then
 * each channel is mapped by 255 − 2·(255 − level)·(255 − value) / 255.
 */
public class SoftLightFilter implements PixelFilter {
    int blueLevel = 10;
    int greenLevel = 127;
    int redLevel = 168;
    float saturation = 0.7f;

    @Override
    public void apply(PixelMap pixelMap) {
        int[] pixels = pixelMap.getPixels();
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int red = (pixel >> 16) & 255;
            int green = (pixel >> 8) & 255;
            int blue = pixel & 255;
            int average = ((red + green) + blue) / 3;
            int adjustedRed = (int) ((red - average) * this.saturation + average);
            int adjustedGreen = (int) ((green - average) * this.saturation + average);
            int adjustedBlue = (int) (this.saturation * (blue - average) + average);
            int outRed;
            // Red level 168 gives the factor 174: value 0 gives 81 and value 255 gives 255.
            if (adjustedRed < 128) {
                // The largest product is 490 · 255 = 124950, which fits in an int. Division
                // truncates after the multiplication.
                outRed = Math.min(255, 255 - (((255 - this.redLevel) * 2) * (255 - adjustedRed)) / 255);
            } else {
                outRed = Math.min(255, 255 - (((255 - this.redLevel) * 2) * (255 - adjustedRed)) / 255);
            }
            int outGreen;
            if (adjustedGreen < 128) {
                outGreen = Math.min(255, 255 - (((255 - this.greenLevel) * 2) * (255 - adjustedGreen)) / 255);
            } else {
                outGreen = Math.min(255, 255 - (((255 - this.greenLevel) * 2) * (255 - adjustedGreen)) / 255);
            }
            int outBlue;
            // Blue level 10 gives the factor 490. Value 128 gives 11, and values low enough to go
            // negative are clamped to 0 below.
            if (adjustedBlue < 128) {
                outBlue = Math.min(255, 255 - (((255 - this.blueLevel) * 2) * (255 - adjustedBlue)) / 255);
            } else {
                outBlue = Math.min(255, 255 - (((255 - this.blueLevel) * 2) * (255 - adjustedBlue)) / 255);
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
