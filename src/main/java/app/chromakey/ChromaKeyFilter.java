/*
 * Makes pixels transparent when their color is close to a key color. setKeyColor converts the key
 * into two chroma components once. apply converts each pixel the same way, measures the Euclidean
 * distance between the two in that chroma plane, and rewrites the pixel in place with alpha 0 or
 * 255 while keeping its RGB.
 */
package app.chromakey;

import android.graphics.Color;

import filters.PixelFilter;
import filters.PixelMap;

public class ChromaKeyFilter implements PixelFilter {

    /**
     * Chroma distance at or below which a pixel is keyed out; larger values remove more colors.
     */
    public float threshold = 0.5f;
    private float keyChromaRed;
    private float keyChromaBlue;

    @Override
    public void apply(PixelMap map) {
        int[] pixels = map.getPixels();

        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];

            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;

            float red = (float)r / 255.0f;
            float green = (float)g / 255.0f;
            float blue = (float)b / 255.0f;

            // Luma is subtracted before scaling, so brightness mostly cancels out. Pure green
            // gives luma 0.5866, chromaRed -0.4184 and chromaBlue -0.3313. White gives chroma 0,0,
            // which is about 0.534 from a green key, so white stays opaque at threshold 0.5.
            float luma = 0.2989F * red + 0.5866F * green + 0.1145F * blue;
            float chromaRed = 0.7132F * (red - luma);
            float chromaBlue = 0.5647F * (blue - luma);

            float keyChromaRedDifference = keyChromaRed - chromaRed;
            float keyChromaBlueDifference = keyChromaBlue - chromaBlue;

            float chromaDistance = (float)Math.sqrt((keyChromaRedDifference * keyChromaRedDifference + keyChromaBlueDifference * keyChromaBlueDifference));

            int mark = 0xFF;

            // pixels close to the key color become fully transparent
            if (!(chromaDistance > this.threshold)) {
                mark = 0;
            }

            // The input alpha is discarded, so every output pixel is either fully opaque or fully
            // transparent.
            pixels[i] = (mark << 24) | (r << 16) | (g << 8) | b;
        }
    }

    public void setKeyColor(int keyColor) {
        float red = (Color.red(keyColor) & 0xFF) / 255.0f;
        float green = (Color.green(keyColor) & 0xFF) / 255.0f;
        float blue = (Color.blue(keyColor) & 0xFF) / 255.0f;
        float luma = 0.2989F * red + 0.5866F * green + 0.1145F * blue;

        this.keyChromaRed = 0.7132F * (red - luma);
        this.keyChromaBlue = 0.5647F * (blue - luma);
    }
}
