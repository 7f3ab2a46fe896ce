/*
 * Replaces each pixel with a colour looked up from its brightness. The constructor fills three
 * 256-entry tables, one per channel. apply averages the channels into an index from 0 to 255 and
 * writes the three table entries back with alpha 255.
 */
package filters;

public class GradientMapFilter implements PixelFilter {
    int[] blueMap = new int[256];
    int[] greenMap = new int[256];
    int[] redMap = new int[256];

    public GradientMapFilter() {
        // The tables are filled from the top in six bands of 42 entries, each running from its
        // start index down 41 places; this band covers 255 down to 214, with blue 255 and green
        // rising from 0 to 246 as the index falls.
        for (int i = 0; i < 42; i++) {
            this.blueMap[255 - i] = 255;
            this.greenMap[255 - i] = (int) (((float) i) * 6.0f);
            this.redMap[255 - i] = 0;
        }
        // Band 213 down to 172: green 255, red 0, blue falling from 255 to 9.
        for (int i = 0; i < 42; i++) {
            this.blueMap[213 - i] = 255 - ((int) (((float) i) * 6.0f));
            this.greenMap[213 - i] = 255;
            this.redMap[213 - i] = 0;
        }
        // Band 171 down to 130: green 255, blue 0, red rising from 0 to 246.
        for (int i = 0; i < 42; i++) {
            this.blueMap[171 - i] = 0;
            this.greenMap[171 - i] = 255;
            this.redMap[171 - i] = (int) (((float) i) * 6.0f);
        }
        // Band 129 down to 88: red 255, blue 0, green falling from 255 to 9.
        for (int i = 0; i < 42; i++) {
            this.blueMap[129 - i] = 0;
            this.greenMap[129 - i] = 255 - ((int) (((float) i) * 6.0f));
            this.redMap[129 - i] = 255;
        }
        // Band 87 down to 46: red 255, green 0, blue rising from 0 to 41.
        for (int i = 0; i < 42; i++) {
            this.blueMap[87 - i] = (int) (((float) i) * 1.0f);
            this.greenMap[87 - i] = 0;
            this.redMap[87 - i] = 255;
        }
        // Band 45 down to 4: blue falling from 70 to 29 and red from 255 to 9.
        for (int i = 0; i < 42; i++) {
            this.blueMap[45 - i] = 70 - ((int) (((float) i) * 1.0f));
            this.greenMap[45 - i] = 0;
            this.redMap[45 - i] = 255 - (i * 6);
        }
        // Indices 13 down to 1 are then overwritten with black; index 0 is never assigned and
        // keeps the array default of 0, so it is black as well.
        for (int i = 242; i < 255; i++) {
            this.blueMap[255 - i] = 0;
            this.greenMap[255 - i] = 0;
            this.redMap[255 - i] = 0;
        }
    }

    @Override
    public void apply(PixelMap pixelMap) {
        int[] pixels = pixelMap.getPixels();
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // The average is truncated, so (255, 255, 254) gives 254, and the largest possible
            // index is 255, which stays inside the tables.
            int brightness = (int) (((double) ((((pixel >> 16) & 255) + ((pixel >> 8) & 255)) + (pixel & 255))) / 3.0d);
            pixels[i] = (((this.redMap[brightness] << 16) | -16777216) | (this.greenMap[brightness] << 8)) | this.blueMap[brightness];
        }
    }
}
