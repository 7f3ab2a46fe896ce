/*
 * Each constant carries a fixed integer code from 0 to 5, read back with getCode.
 */
package app.camera;

/**
 * Codes are explicit, so reordering constants does not change getCode().
 */
public enum ImageFormat {
    JPEG(0),
    HEIC(1),
    PNG(2),
    TIFF(3),
    RAW(4),
    AppleProRAW(5);
    private final int code;

    ImageFormat(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
