/*
 * Remote request that asks the device's base URL for one capture at the requested width and height
 * over HTTP. It buffers the whole reply, decodes it and rotates it. process reports through
 * captureListener, with the bitmap on success or null after any exception, and returns whether it
 * succeeded.
 */
package remote;

import app.camera.remote.RemoteCameraCapture;
import android.media.ExifInterface;
import app.core.DebugLog;
import app.core.SizeD;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Fetches one full-size capture, turns it upright from its EXIF orientation and hands the bitmap
 * to captureListener.
 */
public class CaptureRequest extends RemoteRequest {

    SizeD size;
    CommandCallback captureListener;

    public CaptureRequest(
            RemoteCameraCapture device,
            String baseUrl,
            SizeD size,
            CommandCallback listener
    ) {
        super(device, baseUrl, null);
        captureListener = listener;
        this.size = size;
    }

    @Override
    public String getType() {
        return "Capture";
    }

    @Override
    public boolean process() {
        // Fractional sizes are truncated, so 1920.7 becomes 1920.
        int width = (int) size.getWidth();
        int height = (int) size.getHeight();

        try {
            // Locale.US keeps ASCII digits whatever the device locale, e.g. 1920 by 1080 gives
            // capture?Width=1920&Height=1080 after the base URL.
            String requestUrl = baseUrl + "/" + "capture?" + String.format(Locale.US, "Width=%d&Height=%d", width, height);
            URL url = new URL(requestUrl);
            URLConnection connection = url.openConnection();
            // The 3000 ms limits apply to connecting and to each blocking read; a timeout throws
            // into the catch below and yields a null result.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            InputStream inputStream = connection.getInputStream();
            // The whole body is buffered in memory because it is read twice, once to decode the
            // image and once for EXIF, and the network stream cannot be rewound.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int nRead;
            // The reply is read in 16 KB chunks until read returns -1 at end of stream.
            byte[] data = new byte[16384];

            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                byteArrayOutputStream.write(data, 0, nRead);
            }

            byte[] byteArray = byteArrayOutputStream.toByteArray();

            InputStream inputStream2 = new ByteArrayInputStream(byteArray);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream2);
            // With no mark set, reset returns the byte stream to its start for the EXIF reader.
            inputStream2.reset();

            ExifInterface exif = new ExifInterface(inputStream2);
            // A missing tag defaults to 1, which means no rotation. Only 6, 3 and 8 are handled
            // below, so mirrored orientations stay as decoded.
            int orientation = exif.getAttributeInt("Orientation", 1);
            DebugLog.logDebug("Exif: " + orientation);

            // Rotate the bitmap according to the EXIF orientation.
            Matrix matrix = new Matrix();

            // createBitmap with the rotation returns a new bitmap, so a 90 or 270 degree turn
            // swaps the sides, e.g. 1920×1080 becomes 1080×1920; true asks for filtered
            // resampling.
            if (orientation == 6) {
                matrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } else if (orientation == 3) {
                matrix.postRotate(180);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } else if (orientation == 8) {
                matrix.postRotate(270);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            if (captureListener != null) {
                captureListener.onResult(bitmap);
            }
            return true;
        } catch (Exception e) {
            // Every failure, whether network, URL or decoding, ends here, and the listener is
            // still called, with null.
            DebugLog.logException(e);
            if (captureListener != null) {
                captureListener.onResult(null);
            }
            return false;
        }
    }
}
