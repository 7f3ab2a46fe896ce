/*
 * Supplies fixed width and height pairs for pictures and videos, and maps project qualities to
 * stored integers and frame sizes.
 */
package app.core;

/**
 * Standard picture and video sizes; each call returns a new SizeD.
 */
public abstract class ScreenSizes {

    /**
     * Quality of a project or an export. The value is what preferences store.
     */
    public enum VideoResolutionType {
        SD, HD, HQ, UHDTV, UHDTVPLUS;

        public int getValue() {
            // The stored value is the declaration position, so reordering or inserting constants
            // changes what saved preferences mean.
            return ordinal();
        }

        /**
         * An unknown value gives HD, the default quality.
         */
        public static VideoResolutionType fromValue(int value) {
            // Out-of-range input, such as -1 or 7, falls back to HD.
            return value >= 0 && value < values().length ? values()[value] : HD;
        }
    }

    public static SizeD empty() {
        return new SizeD(0, 0);
    }

    public static SizeD vga() {
        return new SizeD(640, 480);
    }

    public static SizeD hd720() {
        return new SizeD(1280, 720);
    }

    public static SizeD fullHd() {
        return new SizeD(1920, 1080);
    }

    public static SizeD qhd() {
        return new SizeD(2560, 1440);
    }

    public static SizeD uhd4k() {
        return new SizeD(3840, 2160);
    }

    // MARK: frame sizes of the project qualities

    public static SizeD sdSize() {
        // Frames of the SD quality are 1280x720, and hdSize below gives 1920x1080.
        return hd720();
    }

    public static SizeD hdSize() {
        return fullHd();
    }

    public static SizeD uhdSize() {
        return uhd4k();
    }
}
