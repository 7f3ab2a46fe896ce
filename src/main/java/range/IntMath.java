/*
 * Integer max and min helpers plus a builder for a descending progression with step −1.
 */
package range;

import kotlin.ranges.IntProgression;

abstract class IntMath {

    public static int max(int a, int b) {
        return a < b ? b : a;
    }

    public static int min(int a, int b) {
        return a > b ? b : a;
    }

    /**
     * Counts down from from to to, for example 5 to 2 gives 5, 4, 3, 2. It is empty when from is
     * less than to.
     */
    public static IntProgression createRange(int from, int to) {
        return IntProgression.Companion.fromClosedRange(from, to, -1);
    }

}
