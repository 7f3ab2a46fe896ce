/*
 * Converts colours between hex text, packed ARGB ints and the component maps stored in documents;
 * toColorMap and toArgb are inverses up to rounding to 8 bits per channel.
 */
package app.core;

import android.graphics.Color;

import com.dd.plist.NSNumber;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import data.PropertyMap;

/**
 * Colour conversions: "#rrggbb"/"#aarrggbb" text, ARGB ints, and the RGBA maps (components 0..1
 * under "red", "green", "blue", "alpha") that documents store.
 */
public abstract class ColorUtils {

    public static int parseHexColor(String hex) {
        // Android's parser, which throws IllegalArgumentException for text it cannot read.
        return Color.parseColor(hex);
    }

    public static int parseColor(String hex) {
        return parseHexColor(hex);
    }

    /**
     * "#RRGGBB", or "#AARRGGBB" when the colour is not opaque.
     */
    public static String toHexString(int argb) {
        if (Color.alpha(argb) == 0xFF) {
            // Opaque colours drop the alpha byte: 0xFF112233 gives "#112233", while 0x80112233
            // keeps all eight digits as "#80112233".
            return String.format(Locale.US, "#%06X", argb & 0xFFFFFF);
        }
        return String.format(Locale.US, "#%08X", argb);
    }

    public static PropertyMap toColorMap(int argb) {
        PropertyMap map = new PropertyMap();
        map.put("red", Color.red(argb) / 255.0);
        map.put("green", Color.green(argb) / 255.0);
        map.put("blue", Color.blue(argb) / 255.0);
        map.put("alpha", Color.alpha(argb) / 255.0);
        return map;
    }

    /**
     * A missing alpha means opaque.
     */
    public static int toArgb(PropertyMap map) {
        return Color.argb(component(map, "alpha", 1), component(map, "red", 0), component(map, "green", 0), component(map, "blue", 0));
    }

    private static int component(PropertyMap map, String key, double defaultValue) {
        // Each value present in the map must be an NSNumber, otherwise the cast throws.
        double value = map.containsKey(key) ? ((NSNumber) map.get(key)).doubleValue() : defaultValue;
        // Values are clamped to 0..1 before scaling, so 1.4 gives 255 and -0.2 gives 0; 0.5 gives
        // 127.5, which rounds to 128.
        return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
    }

    /**
     * The default swatches of the colour pickers.
     */
    public static List<String> createPalette() {
        return Arrays.asList("#FFFFFF", "#000000", "#E53935", "#FB8C00", "#FDD835", "#43A047", "#1E88E5", "#8E24AA");
    }
}
