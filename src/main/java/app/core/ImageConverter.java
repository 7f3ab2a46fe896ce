/*
 * Turns camera frames into bytes that other code can use. imageToYuvBytes packs the three planes
 * of a YUV_420_888 image into one NV21 array, and yuvToJpeg compresses such an array.
 */
package app.core;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Camera frame conversions: YUV_420_888 image planes to NV21 bytes, and NV21 to JPEG.
 */
public abstract class ImageConverter {

    /**
     * NV21 bytes (the Y plane, then interleaved V and U) of a YUV_420_888 image, honouring the
     * row and pixel strides of each plane.
     */
    public static byte[] imageToYuvBytes(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Full-size luma plus quarter-size chroma pairs: a 640x480 frame needs 307200 + 153600 =
        // 460800 bytes.
        byte[] out = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        copyPlane(planes[0], width, height, out, 0, 1);
        // V first, then U: NV21 order.
        copyPlane(planes[2], width / 2, height / 2, out, width * height, 2);
        // Each U byte lands one byte after its V byte, at odd offsets counted from width * height.
        copyPlane(planes[1], width / 2, height / 2, out, width * height + 1, 2);
        return out;
    }

    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int outStep) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int pos = offset;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Absolute reads through the strides skip row padding and interleaving, so the
                // buffer position is never moved.
                out[pos] = buffer.get(row * rowStride + col * pixelStride);
                pos += outStep;
            }
        }
    }

    public static byte[] yuvToJpeg(byte[] nv21, int width, int height, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // width and height must match the dimensions the NV21 array was built for; quality is the
        // JPEG quality from 0 to 100.
        new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), quality, stream);
        return stream.toByteArray();
    }
}
