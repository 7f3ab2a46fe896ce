/*
 * Looks up a filter by effect id, runs it over a pixel map built from the bitmap, and converts the
 * map back to a bitmap.
 */
package app.core;

import android.graphics.Bitmap;

import filters.FilterFactory;
import filters.PixelFilter;
import filters.PixelMap;

/**
 * Applies a movie effect, by its filter id, to a bitmap.
 */
public class ImageFilter {

    /**
     * Returns a new filtered bitmap; an id without a filter (0 = none) returns the bitmap itself.
     */
    public Bitmap applyFilter(Bitmap bitmap, int effectId) {
        PixelFilter filter = FilterFactory.create(effectId);
        if (filter == null) {
            return bitmap;
        }
        PixelMap map = new PixelMap(bitmap);
        filter.apply(map);
        return map.toBitmap();
    }
}
