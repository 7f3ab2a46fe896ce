/*
 * Compares doubles with a tolerance; the test is strict, so 1.0 and 1.5 with epsilon 0.5 are not
 * nearly equal.
 */
package app.core;

public abstract class NumberUtil {

    /**
     * True when a and b differ by less than epsilon.
     */
    public static boolean nearlyEqual(double a, double b, double epsilon) {
        return Math.abs(a - b) < epsilon;
    }
}
