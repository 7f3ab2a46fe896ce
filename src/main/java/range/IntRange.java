/*
 * A closed integer range with step 1 whose equality treats every empty range as the same, with
 * bounds-based hashing and a "first..last" text form.
 */
package range;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {

    public static final Companion Companion = new Companion(null);
    /**
     * 1..0 is empty because its first value exceeds its last.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int start, int end) {
        super(start, end, 1);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Two empty ranges are equal whatever their bounds, so 5..3 equals 1..0. Otherwise
            // first and last must both match.
            if (!this.isEmpty() || !((IntRange) other).isEmpty()) {
                int first = this.getFirst();
                int end = this.getLast();
                int otherFirst = ((IntRange) other).getFirst();
                IntProgression otherRange = (IntProgression) other;
                if (first != otherFirst || end != otherRange.getLast()) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // All empty ranges hash to −1, matching equals. Example: 2..5 gives 2 × 31 + 5 = 67.
        if (this.isEmpty())
            return -1;
        else
            return this.getFirst() * 31 + this.getLast();
    }

    @Override
    public boolean isEmpty() {
        return this.getFirst() > this.getLast();
    }

    @Override
    public String toString() {
        // Empty ranges print their raw bounds too, for example "1..0".
        return this.getFirst() + ".." + this.getLast();
    }

    public static final class Companion {
        // The marker argument only selects this constructor.
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
