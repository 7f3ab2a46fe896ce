/*
 * Drives one camera through android.hardware.Camera. attachPreview opens the camera at
 * cameraIndex, picks a picture size near captureSize, fills the supported exposure, focus and
 * white-balance lists, and adds a SurfaceView that shows the preview. Every setting change goes
 * through updateParameters, which reads, edits and writes the camera parameters and logs any
 * failure. Preview frames are turned into bitmaps on a single background thread for publishFrame
 * while the view is enabled. Stills come from captureImage through deliverResult, and release
 * stops the preview and frees the camera.
 */
package app.camera.legacy;

import app.core.CodedException;
import app.core.DebugLog;
import app.core.FileManager;
import app.core.ImageConverter;
import app.core.PointD;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.capture.CaptureSourceInfo;
import com.welvilin.stopmotionstudio.capture.CaptureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Capture source on the android.hardware.Camera API (legacy camera mode).
 */
public class LegacyCameraCapture extends CaptureView {

    private Camera camera;
    private int cameraIndex;
    /**
     * The last requested factor; getCurrentZoom returns it even when the camera snapped to a
     * nearby ratio.
     */
    private float zoom = 1.0f;
    private SurfaceView surfaceView;
    private ExecutorService executor;
    /**
     * Set when a frame is handed to the executor and cleared once it is published, so at most one
     * frame is converted at a time and frames that arrive meanwhile are dropped.
     */
    private boolean busy;

    public LegacyCameraCapture(CaptureSourceInfo source) {
        super(source);
    }

    @Override
    public void attachPreview(FrameLayout container) {
        super.attachPreview(container);
        try {
            camera = Camera.open(cameraIndex);
            Camera.Parameters params = camera.getParameters();
            List<Camera.Size> sizes = params.getSupportedPictureSizes();
            // Without a target size or a list of supported sizes, the camera keeps its default
            // picture size.
            if (captureSize != null && sizes != null && !sizes.isEmpty()) {
                Camera.Size best = CameraSizeUtils.chooseBestSize((int) captureSize.getWidth(), (int) captureSize.getHeight(), sizes);
                params.setPictureSize(best.width, best.height);
                camera.setParameters(params);
            }
            readModes(params);
        } catch (Exception ex) {
            // A failure while opening is logged and reported with code 58, and it leaves no
            // preview attached and ready not set.
            DebugLog.logException(ex);
            if (listener != null) {
                listener.onError(new CodedException("Error init camera device.", "CALegacyCamera", 58, ex));
            }
            return;
        }

        executor = Executors.newSingleThreadExecutor();
        // Frames are keyed and published only while the chroma key is on; otherwise the surface shows them.
        camera.setPreviewCallback((data, cam) -> {
            if (!isEnabled() || busy || data == null) {
                return;
            }
            busy = true;
            // The preview size is read on the callback thread before the hand-off, because the
            // conversion runs later.
            final Camera.Size size = cam.getParameters().getPreviewSize();
            executor.execute(() -> {
                byte[] jpeg = ImageConverter.yuvToJpeg(data, size.width, size.height, 90);
                publishFrame(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
                busy = false;
            });
        });

        surfaceView = new SurfaceView(context);
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (camera != null) {
                        // The preview starts only once the surface exists, because
                        // setPreviewDisplay needs a created holder.
                        camera.setPreviewDisplay(holder);
                        camera.startPreview();
                    }
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (camera != null) {
                    camera.stopPreview();
                }
            }
        });
        // Index 0 places the preview beneath views already in the container.
        container.addView(surfaceView, 0);

        // ready and the status callback come only after a successful open.
        ready = true;
        if (listener != null) {
            listener.onStatusChanged(cameraIndex);
        }
    }

    private void readModes(Camera.Parameters params) {
        // Auto and continuous auto exposure are always listed; Locked is listed only if the
        // auto-exposure lock is supported.
        exposureModes = new ArrayList();
        exposureModes.add(CaptureSource.ExposureMode.AutoExposure);
        exposureModes.add(CaptureSource.ExposureMode.ContinuousAutoExposure);
        if (params.isAutoExposureLockSupported()) {
            exposureModes.add(CaptureSource.ExposureMode.Locked);
        }

        focusModes = new ArrayList();
        List<String> focus = params.getSupportedFocusModes();
        if (focus != null) {
            // Either fixed or infinity focus counts as Locked.
            if (focus.contains(Camera.Parameters.FOCUS_MODE_FIXED) || focus.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                focusModes.add(CaptureSource.FocusMode.Locked);
            }
            if (focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                focusModes.add(CaptureSource.FocusMode.AutoFocus);
            }
            if (focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                focusModes.add(CaptureSource.FocusMode.ContinuousAutoFocus);
            }
        }

        whiteBalanceModes = new ArrayList();
        List<String> wb = params.getSupportedWhiteBalance();
        if (wb != null) {
            // A mode is kept if its camera setting is supported. Both auto modes map to the same
            // setting, so they appear or disappear together.
            for (CaptureSource.WhiteBalanceMode mode : CaptureSource.WhiteBalanceMode.values()) {
                String name = toCameraWhiteBalance(mode);
                if (name != null && wb.contains(name)) {
                    whiteBalanceModes.add(mode);
                }
            }
        }
        if (params.isAutoWhiteBalanceLockSupported()) {
            whiteBalanceModes.add(CaptureSource.WhiteBalanceMode.Locked);
        }
    }

    private static String toCameraWhiteBalance(CaptureSource.WhiteBalanceMode mode) {
        switch (mode) {
            case AutoWhiteBalance:
            case ContinuousAutoWhiteBalance: return Camera.Parameters.WHITE_BALANCE_AUTO;
            case Incandescent: return Camera.Parameters.WHITE_BALANCE_INCANDESCENT;
            case Fluorescent: return Camera.Parameters.WHITE_BALANCE_FLUORESCENT;
            case Warm_Fluorescent: return Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT;
            case Daylight: return Camera.Parameters.WHITE_BALANCE_DAYLIGHT;
            case Cloudy: return Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT;
            case Twilight: return Camera.Parameters.WHITE_BALANCE_TWILIGHT;
            case Shade: return Camera.Parameters.WHITE_BALANCE_SHADE;
            // Locked and any other unmapped mode give null, so setWhiteBalanceMode only changes
            // the lock for them.
            default: return null;
        }
    }

    private void updateParameters(ParametersChange change) {
        // Does nothing before the camera is open or after release.
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            change.apply(params);
            camera.setParameters(params);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    private interface ParametersChange {
        void apply(Camera.Parameters params);
    }

    @Override
    public void captureImage() {
        // ready stays false from the shutter until the picture callback has restarted the preview.
        ready = false;
        camera.takePicture(null, null, (data, cam) -> {
            Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            // The still is scaled down only when it exceeds captureSize on either side.
            if (bitmap != null && captureSize != null && (captureSize.getWidth() < bitmap.getWidth() || captureSize.getHeight() < bitmap.getHeight())) {
                bitmap = FileManager.extractThumbnail(bitmap, (int) captureSize.getWidth(), (int) captureSize.getHeight());
            }
            // Taking a picture stops the preview.
            cam.startPreview();
            ready = true;
            // The still is delivered after the restart, with a null bitmap if the data was missing
            // or could not be decoded.
            deliverResult(bitmap, null);
        });
    }

    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public String getCameraLabel(int index) {
        // Labels are given only when there are exactly two cameras; any other count returns null.
        if (getCameraCount() != 2) {
            return null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "Front" : "Rear";
    }

    @Override
    public void setCameraIndex(int value) {
        // Stores the camera index, read when the camera is opened.
        cameraIndex = value;
    }

    @Override
    public int getCameraIndex() {
        return cameraIndex;
    }

    @Override
    public float getCurrentExposureCompensation() {
        return camera == null ? 0 : camera.getParameters().getExposureCompensation();
    }

    @Override
    public void setExposureCompensation(float value) {
        // Compensation is in the camera's integer steps and the fraction is truncated, so 1.7 sets
        // 1 and -1.7 sets -1.
        updateParameters(p -> p.setExposureCompensation((int) value));
    }

    @Override
    public float getCurrentShutter() {
        // Always 0, matching the 0 bounds from getMinShutter and getMaxShutter.
        return 0;
    }

    @Override
    public void setShutterSpeed(float value) {
        // The legacy camera has no manual exposure duration.
    }

    @Override
    public void setExposureMode(CaptureSource.ExposureMode mode) {
        exposureMode = mode;
        // Any mode other than Locked releases the auto-exposure lock, so both auto modes end in
        // the same camera state.
        updateParameters(p -> p.setAutoExposureLock(mode == CaptureSource.ExposureMode.Locked));
    }

    @Override
    public void setFocusMode(CaptureSource.FocusMode mode) {
        focusMode = mode;
        updateParameters(p -> {
            List<String> supported = p.getSupportedFocusModes();
            // Locked maps to fixed focus. An unsupported setting leaves the camera's focus
            // unchanged, while focusMode still records the request.
            String name = mode == CaptureSource.FocusMode.AutoFocus ? Camera.Parameters.FOCUS_MODE_AUTO
                    : mode == CaptureSource.FocusMode.ContinuousAutoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    : Camera.Parameters.FOCUS_MODE_FIXED;
            if (supported != null && supported.contains(name)) {
                p.setFocusMode(name);
            }
        });
    }

    @Override
    public void setWhiteBalanceMode(CaptureSource.WhiteBalanceMode mode) {
        whiteBalanceMode = mode;
        updateParameters(p -> {
            // The lock is set for Locked and cleared for every other mode before the named balance
            // is applied.
            p.setAutoWhiteBalanceLock(mode == CaptureSource.WhiteBalanceMode.Locked);
            String name = toCameraWhiteBalance(mode);
            if (name != null) {
                p.setWhiteBalance(name);
            }
        });
    }

    @Override
    public float getCurrentZoom() {
        return zoom;
    }

    @Override
    public float getMaxZoom() {
        // Returns the max zoom factor, never less than 1.
        if (camera == null || !camera.getParameters().isZoomSupported()) {
            return 1.0f;
        }
        List<Integer> ratios = camera.getParameters().getZoomRatios();
        // Ratios are in hundredths, so a last ratio of 400 gives a factor of 4.0.
        return Math.max(1.0f, ratios.get(ratios.size() - 1) / 100.0f);
    }

    @Override
    public void setZoom(float value) {
        // Sets the zoom factor: the nearest supported ratio.
        zoom = value;
        updateParameters(p -> {
            if (p.isZoomSupported()) {
                // When the value is missing, binarySearch returns -(insertion point) - 1, so
                // -index - 2 is the largest ratio below it. Ratios 100, 150, 200 and value 1.7
                // (170) give -3, which becomes index 1 (150).
                int index = Collections.binarySearch(p.getZoomRatios(), (int) (value * 100));
                p.setZoom(Math.min(index < 0 ? -index - 2 : index, p.getMaxZoom()));
            }
        });
    }

    @Override
    public int getMaxExposureCompensation() {
        return camera == null ? 0 : camera.getParameters().getMaxExposureCompensation();
    }

    @Override
    public int getMinExposureCompensation() {
        return camera == null ? 0 : camera.getParameters().getMinExposureCompensation();
    }

    @Override
    public float getMaxShutter() {
        return 0;
    }

    @Override
    public float getMinShutter() {
        return 0;
    }

    @Override
    public boolean focusAtPoint(PointD point) {
        if (camera == null || getFocusMode() == CaptureSource.FocusMode.Locked) {
            return false;
        }
        PointD pt = mapPoint(point);
        // Focus areas run from -1000 to 1000 over the preview.
        int x = (int) (pt.getX() * 2000 - 1000);
        int y = (int) (pt.getY() * 2000 - 1000);
        // A square of up to 200 units around the point, clipped at the edges; x 950 gives left 850
        // and right 1000.
        Rect area = new Rect(Math.max(-1000, x - 100), Math.max(-1000, y - 100), Math.min(1000, x + 100), Math.min(1000, y + 100));
        updateParameters(p -> {
            // Cameras without focus-area support keep their own area, but autofocus still runs.
            if (p.getMaxNumFocusAreas() > 0) {
                p.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            }
        });
        // Autofocus runs with no callback, so true is returned before focusing has finished.
        camera.autoFocus(null);
        return true;
    }

    @Override
    public void cancelFocus() {
        if (camera != null) {
            camera.cancelAutoFocus();
        }
    }

    @Override
    public void release() {
        ready = false;
        if (camera != null) {
            // The frame callback is cleared first, so no new frames reach the executor once the
            // camera is gone.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (executor != null) {
            // shutdown lets a conversion already queued finish.
            executor.shutdown();
        }
        surfaceView = null;
        super.release();
    }
}
