/*
 * Common contract for every filter: one call rewrites the map's pixel array.
 */
package filters;

/**
 * A pixel filter edits the pixels of a PixelMap in place.
 */
public interface PixelFilter {
	void apply(PixelMap map);
}
