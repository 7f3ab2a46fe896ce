/*
 * A half-open range of frames, held as a start index and a count.
 */
package core;

/**
 * A run of frames: the index of the first one and how many follow (like NSRange). Immutable.
 */
public class FrameSelection {
    private final int location;
    private final int length;

    public FrameSelection(int location, int length) {
        this.location = location;
        this.length = length;
    }

    public int getLocation() {
        return location;
    }

    public int getStart() {
        return location;
    }

    public int getLength() {
        return length;
    }

    public boolean contains(int index) {
        // For example, location 3 with length 2 contains 3 and 4 but not 5, and a length of 0
        // contains nothing.
        return index >= location && index < location + length;
    }
}
