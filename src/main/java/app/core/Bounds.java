package app.core;

import android.graphics.Rect;

public class Bounds {

    public PointD origin;
    public SizeD size;


    /**
     * Constructor Bounds.
     *
     * @param x      The x coordinate.
     * @param y      The Y coordinate.
     * @param width  The area width.
     * @param height The area height.
     */
    public Bounds(double x, double y, double width, double height) {
        this.origin = new PointD(x, y);
        this.size = new SizeD(width, height);
    }

    /**
     * Return an empty bounds.
     *
     * @return The empty bounds.
     */
    public static Bounds empty() {
        // Origin 0,0 and size 0 by 0; each call builds a new instance because the fields are
        // public and mutable.
        return new Bounds(0, 0, 0, 0);
    }

    /**
     * Represents the bounds as an Android Rect object.
     * <p>
     * The resulting Rect will have its left edge at the bounds' x-origin, its top edge at the bounds' y-origin,
     * its right edge at the bounds' x-origin plus width, and its bottom edge at the bounds' y-origin plus height.
     * All coordinates are cast to integers, truncating any fractional parts.
     *
     * @return A Rect object representing the bounds' area.
     */
    public Rect toRect() {
        // Casting truncates toward zero, so 2.9 becomes 2 and -1.5 becomes -1.
        return new Rect(
                (int) this.origin.getX(),
                (int) this.origin.getY(),
                (int) (this.origin.getX() + this.size.getWidth()),
                (int) (this.origin.getY() + this.size.getHeight()));
    }

    /**
     * Checks if this bounds instance is null.
     *
     * @return True if the bounds is considered null; false otherwise.
     */
    public boolean isNull() {
        // The fields are public and can be set to null after construction; sameAs uses this check
        // to reject such an argument.
        return this.origin == null || this.size == null;
    }

    public boolean sameAs(Bounds other) {
        if (other == null || other.isNull()) return false;
        return
                this.origin.equals(other.origin) &&
                        this.size.equals(other.size);
    }

}
