package filters;

/**
 * First moves each channel 30% of the way toward the average, which keeps it within 0–255. Then
 * each channel is blended with its level as an overlay: 2·level·value / 255 below 128, else
 * 255 − 2·(255 − level)·(255 − value) / 255.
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
            // Red level 168 gives the factor 174: value 0 gives 0, 128 gives 169 and 255 gives 255.
            if (adjustedRed < 128) {
                outRed = Math.min(255, ((this.redLevel * 2) * adjustedRed) / 255);
            } else {
                outRed = Math.min(255, 255 - (((255 - this.redLevel) * 2) * (255 - adjustedRed)) / 255);
            }
            int outGreen;
            if (adjustedGreen < 128) {
                outGreen = Math.min(255, ((this.greenLevel * 2) * adjustedGreen) / 255);
            } else {
                outGreen = Math.min(255, 255 - (((255 - this.greenLevel) * 2) * (255 - adjustedGreen)) / 255);
            }
            int outBlue;
            // Blue level 10 gives the factor 490. Value 128 gives 11 and value 127 gives 9.
            if (adjustedBlue < 128) {
                outBlue = Math.min(255, ((this.blueLevel * 2) * adjustedBlue) / 255);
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
