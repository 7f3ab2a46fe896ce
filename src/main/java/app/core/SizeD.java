package app.core;

import android.util.Size;

/**
 * Mutable through its setters; equals is not overridden, so use equalsSize to compare values.
 */
public class SizeD {

    private double width;
    private double height;

    /**
     * Size double constructor.
     *
     * @param width  the size width.
     * @param height the size height.
     */
    public SizeD(double width, double height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Compare if two sizes are equals.
     *
     * @param size the other size to compare.
     * @return true if both sizes are equals, or false in other case.
     */
    public boolean equalsSize(SizeD size) {
        // Exact == comparison: a NaN dimension never matches, 0.0 matches -0.0, and a null
        // argument throws NullPointerException.
        return this.width == size.getWidth() && this.height == size.getHeight();
    }

    /**
     * Returns the height.
     *
     * @return The height.
     */
    public double getHeight() {
        return this.height;
    }

    /**
     * Converts this SizeD object to an Android Size object.
     * The dimensions are cast from double to integer, and fractional parts are truncated.
     *
     * @return A new Size object with integer dimensions.
     */
    public Size toSize() {
        // Truncates toward zero, so 3.9 becomes 3 and -0.5 becomes 0.
        return new Size((int) this.width, (int) this.height);
    }


    /**
     * Returns the width.
     *
     * @return The width.
     */
    public double getWidth() {
        return this.width;
    }

    /**
     * Determines whether both the width and the height of this SizeD instance are positive.
     *
     * @return true if both width and height are greater than zero; otherwise, false.
     */
    public boolean isPositive() {
        // Zero or NaN in either dimension returns false.
        return this.width > 0 && this.height > 0;
    }

    public double width() {
        return this.width;
    }

    public double height() {
        return this.height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setWidth(double width) {
        this.width = width;
    }
}
