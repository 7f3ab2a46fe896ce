/*
 * Fetches one JPEG preview frame per process call, decodes it to a Bitmap and hands it to the
 * callback. It also times pairs of successful frames and moves a scale level between 0 and 8 up or
 * down. Later frames are then requested larger when the link keeps up and smaller when it does
 * not. The scale and frame counter live on the instance across calls, so one object has to be
 * reused for this adaptation to take effect.
 */
package remote;

import app.camera.remote.RemoteCameraCapture;
import app.core.DebugLog;
import app.core.SizeD;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PreviewRequest extends RemoteRequest {

    private final CommandCallback previewListener;
    private int frameCount;
    private long startTime;
    private int scale;

    public PreviewRequest(
            RemoteCameraCapture device,
            String baseUrl,
            CommandCallback previewListener
    ) {
        // Passes a null listener to the base class because process below replaces the base JSON
        // request, so results go only through previewListener.
        super(device, baseUrl, null);
        this.previewListener = previewListener;
    }

    @Override
    public String getType() {
        return "GetPreview";
    }

    @Override
    public boolean process() {
        try {
            // Each scale step adds a quarter of the base 640x360: scale 0 asks for 640x360, scale
            // 4 for 1280x720 and scale 8 for 1920x1080.
            SizeD size = new SizeD(640.0 * (1.0 + scale * 0.25), 360.0 * (1.0 + scale * 0.25));
            // Locale.US keeps the decimal point a dot in the %f values, giving Width=640.000000
            // whatever the device locale is.
            String requestUrl = String.format("%s%s%s",
                    baseUrl,
                    "/preview?",
                    String.format(Locale.US,
                            "Width=%f&Height=%f&Format=%s",
                            size.getWidth(),
                            size.getHeight(),
                            "JPG")
            );
            URL url = new URL(requestUrl);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            InputStream inputStream = connection.getInputStream();
            // decodeStream yields null for data it cannot decode. That null still reaches the
            // listener, and the frame is still counted below.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            if (previewListener != null) {
                previewListener.onResult(bitmap);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
            if (previewListener != null) {
                previewListener.onResult(null);
            }
            // A failed fetch returns before the timing code, so it neither starts nor completes a
            // measurement.
            return false;
        }

        // The first frame of each pair records when it finished. The second frame, at count 2,
        // measures the gap since then, which covers one frame interval.
        if (frameCount == 0) {
            startTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        frameCount++;

        // Every two frames, measure the frame rate and adapt the preview scale.
        if (frameCount == 2) {
            long currentTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
            float timeDifferenceMs = currentTime - startTime;
            double averageFrameMs = (double) timeDifferenceMs / (frameCount - 1);
            // A 250 ms gap gives 4 fps and lowers the scale. A 150 ms gap gives about 6.7 fps and
            // raises it. Between 5 and 6 fps the scale stays where it is.
            double averageFps = 1000 / averageFrameMs;
            DebugLog.logDebugFormat("AVG(ms): %.0f ms FPS: %.0f Scale: %d", averageFrameMs, averageFps, scale);
            frameCount = 0;

            if (averageFps < 5.0 && scale != 0) {
                // The scale changes inside the log argument, so removing or moving this call would
                // also remove the adjustment.
                DebugLog.logDebugFormat("Frame rate to low. Switch to p%d.", --scale);
            }

            if (averageFps > 6.0 && scale != 8) {
                DebugLog.logDebugFormat("Frame rate ok. Switch to p%d.", ++scale);
            }
        }
        return true;
    }
}
