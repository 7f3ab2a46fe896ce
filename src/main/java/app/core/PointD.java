/*
 * Immutable pair of double coordinates with value equality, so points can be compared and used as
 * hash keys; equals and hashCode both work from the exact values of x and y.
 */
package app.core;

public class PointD {

    private double x;
    private double y;

    /**
     * Point double constructor.
     *
     * @param x X coordinate
     * @param y Y coordinate
     */
    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Get X coordinate.
     *
     * @return X coordinate.
     */
    public double getX() {
        return this.x;
    }

    /**
     * Get Y coordinate.
     *
     * @return Y coordinate.
     */
    public double getY() {
        return this.y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PointD point = (PointD) o;

        // Double.compare, unlike ==, treats NaN as equal to itself and 0.0 as different from -0.0,
        // which keeps equals consistent with hashCode.
        if (Double.compare(point.x, x) != 0) return false;
        return Double.compare(point.y, y) == 0;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(x);
        // Folds the 64-bit pattern of x into an int by XORing its high and low halves; y is then
        // mixed in with multiplier 31.
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(y);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CAPoint{");
        sb.append("X=").append(x);
        sb.append(", Y=").append(y);
        sb.append('}');
        return sb.toString();
    }
}
