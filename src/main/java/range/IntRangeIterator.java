/*
 * Iterates a progression from first toward last by step, ending after it returns the value equal
 * to last. Example: first 1, last 3, step 1 yields 1, 2, 3, and then hasNext is false.
 */
package range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntRangeIterator extends IntIterator {
    private final int step;
    private final int end;
    private boolean hasMore;
    private int nextValue;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean hasMore = true;
        if (step > 0) {
            if (first > last) hasMore = false;
        } else if (first < last) hasMore = false;

        this.hasMore = hasMore;
        // When empty, nextValue is set to last, so nextInt sees the end with hasMore false and
        // throws.
        this.nextValue = !hasMore ? last : first;
    }

    @Override
    public boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public int nextInt() {
        int value = this.nextValue;
        // Reaching last returns it once and clears hasMore, so a further call throws
        // NoSuchElementException.
        if (value == this.end) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            } else {
                this.hasMore = false;
                return value;
            }
        } else {
            this.nextValue += this.step;
            return value;
        }
    }
}
