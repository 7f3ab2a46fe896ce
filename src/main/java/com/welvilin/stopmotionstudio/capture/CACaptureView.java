package com.welvilin.stopmotionstudio.capture;

import app.store.StoreManager;
import app.store.StoreView;

import app.project.Project;

import app.core.LocalBroadcaster;
import app.core.ScreenSizes;
import app.core.SoundPlayer;
import app.core.DebugLog;
import app.core.PreferenceStore;
import app.core.PointD;
import app.core.SizeD;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CAProgressView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationPanel;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.camera.CaptureSourceManager;
import timer.TimerConfiguration;

// Provides a user interface to record photos and videos.
public class CACaptureView extends RelativeLayout {

    CaptureSource captureSource;
    CAProgressView progressView;
    SoundPlayer soundPlayer;
    int captureSuccessSoundId;
    int cameraNotReadySoundId;
    /**
     * Set by finishUpAndExit. CaptureCallback drops pictures that arrive after it is set.
     */
    boolean exiting;
    private boolean rawCaptureRequested;
    protected CaptureResultListener captureListener;
    private int shutterSoundId;
    /**
     * Loading the last source may sleep for up to 5 s, so it runs on this worker instead of the UI
     * thread.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    private Project cameraConfig;
    private SizeD requestedPictureSize = ScreenSizes.hdSize();
    private float zoomLevel = 1.0f;
    /**
     * permissionRequested is true only while a request is pending. permissionDenied stays true for
     * the life of this view, so the prompt is shown at most once.
     */
    boolean permissionRequested = false;
    boolean permissionDenied = false;
    final Context context;
    /**
     * The capture screen's camera-source panel and its content; CACaptureActivity sets both.
     */
    ConfigurationPanel configurationPopup;
    CaptureConfigurationView sourceView;

    // Constructor
    public CACaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_capture, this);
        this.context = context;
    }

    // Load the last selected camera.
    private void loadLastCaptureSource() {
        final CaptureSourceManager registry = CaptureSourceManager.getInstance();
        final String last_used_source_id = PreferenceStore.getInstance().getString("LAST_USED_CAPTURESOURCE_ID");

        // With no stored ID the first registered source is used, which requires at least one
        // source in the registry.
        CaptureSourceInfo source = (last_used_source_id == null) ? (CaptureSourceInfo)registry.getSources().get(0) : registry.findSource(last_used_source_id);
        if (last_used_source_id != null && source == null) {
            // The camera has not become available. Wait up to 5 sec for the camera to become available.
            int count = 20; // 5000ms
            while (count > 0 && source == null) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    // An interrupt surfaces as a RuntimeException on the executor thread.
                    throw new RuntimeException(e);
                }
                count--;
                source = registry.findSource(last_used_source_id);
            }
        }

        // If the source is still null, we use the first one.
        final CaptureSourceInfo selectedSource = (source == null) ? (CaptureSourceInfo)registry.getSources().get(0) : source;

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (exiting) {
                    return;
                }
                // Switching touches views, so it is posted to the UI thread.
                applyCaptureSource(selectedSource);
            }
        });
    }

    private void applyCaptureSource(final CaptureSourceInfo source) {
        // Always starts on device index 0.
        switchCaptureSource(source, 0);
    }

    /**
     * The checks run in this order: project injection, camera permission, feature pack. Any
     * refusal returns before the old source is stopped, so the current preview keeps running.
     */
    private void switchCaptureSource(final CaptureSourceInfo source, final int camera_index) {
        final CaptureSource newCaptureSource = source.createController();

        // Inject project settings if the source needs it.
        if (newCaptureSource instanceof BaseCaptureController) {
            ((BaseCaptureController)newCaptureSource).setStorage(cameraConfig);
        }

        // We have to ask for the permission to use the camera.
        if (!hasCameraPermission()) {
            requestCameraPermission(newCaptureSource);
            return;
        }

        // Check if the capture source is a premium capture source.
        if (newCaptureSource.getRequiredFeature() != null &&
        		!StoreManager.getInstance().isFeaturePackPurchased()) {
            // This option can only be used with the capture pro pack.
            StoreView.showStore(getContext());
            return;
        }

        DebugLog.logf("Switch capture source to: %s", newCaptureSource.getSourceDescription());

        // Stop camera preview for now.
        if (captureSource != null) {
            // The listener is detached before the reference is dropped, so callbacks from the old
            // source no longer reach this view.
            captureSource.release();
            captureSource.setListener(null);
            captureSource = null;
        }

        final FrameLayout frame = (FrameLayout)findViewById(R.id.cameraPreviewFrame_);
        frame.removeAllViews();
        captureSource = newCaptureSource;
        // The picture size is set before setup and start.
        captureSource.captureSize = getRequestedPictureSize();

        // Init capture source.
        captureSource.setContext(getContext());

        // Set capture listener.
        captureSource.setListener(new CaptureCallback(this));

        // Start camera preview.
        captureSource.setCameraIndex(camera_index);

        // Add source preview to this view.
        captureSource.attachPreview(frame);

        // Store this source.
        PreferenceStore.getInstance().putString("LAST_USED_CAPTURESOURCE_ID", captureSource.getSourceKey());
    }

    // True if the capture is ready to capture a photo.
    public boolean isReady() {
        return captureSource != null && captureSource.isReady();
    }

    // True if the capture is set to raw image capture.
    public boolean isRawCaptureRequested() {
        return rawCaptureRequested;
    }

    // Set this to true to request RAW images for photo capture.
    public void setRequestRawImageCapture(boolean value) {
        rawCaptureRequested = value;
    }

    // Get the requested size of the captured pictures from this view.
    private SizeD getRequestedPictureSize() {
        return requestedPictureSize;
    }

    // Request the size of pictures to capture.
    public void setRequestedPictureSize(final SizeD pictureSize) {
        requestedPictureSize = pictureSize;
    }

    // True, if the app has permission to use the camera.
    final boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(
                getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    // Request permission to use the camera.
    private void requestCameraPermission(CaptureSource newCaptureSource){
        // Allows only one pending request at a time. PermissionResultReceiver clears the flag.
        if (permissionRequested) {
            // Avoid duplicate requests.
            return;
        }

        if (permissionDenied) {
            DebugLog.log("Camera permission was refused in this editor. Do not ask again.");
            return;
        }

        permissionRequested = true;

        // The receiver is registered before the request is made, so the result broadcast cannot
        // arrive first.
        LocalBroadcaster.addObserver(this, getContext(), "NotificationRequestPermissionsResult", new PermissionResultReceiver(this));

        ActivityCompat.requestPermissions((Activity)getContext(),
                new String[] {Manifest.permission.CAMERA},
                98521);
    }

    // Get the active capture source.
    public CaptureSource getCaptureSource() {
        return captureSource;
    }

    // This method should be called when the user taps on the capture button to start capturing a frame.
    public void takePicture() {
        DebugLog.log("Capture button clicked.");
        final boolean isShutterSoundEnabled = PreferenceStore.getInstance().getBoolean("isShutterSoundEnabled", true);
        // Remote cameras show the progress view until onPictureTaken hides it.
        if (captureSource != null && captureSource.isReady()) {
            if(isShutterSoundEnabled){
                soundPlayer.playSound(shutterSoundId);
            }
            if (captureSource.getSourceType() == CaptureSource.CaptureSourceType.RemoteCamera) {
                ((Activity)getContext()).runOnUiThread(() -> progressView.setVisibility(VISIBLE));
            }
            // The raw flag and size are copied onto the source before every capture, so later
            // setter calls take effect on the next frame.
            captureSource.rawImageCapture = isRawCaptureRequested();
            captureSource.captureSize = getRequestedPictureSize();
            captureSource.captureImage();
        } else {
            DebugLog.log("Camera is not ready to capture yet.");
            if (isShutterSoundEnabled) {
                soundPlayer.playSound(cameraNotReadySoundId);
            }
        }
    }

    // Shows the timer panel in the given container. Once it is confirmed, the picture is taken
    // when the chosen delay has run out; the listener, if any, hears when the panel closes.
    public void showTimerConfiguration(ViewGroup container, ConfigurationPanel.ConfigurationViewListener listener) {
        final ConfigurationPanel panel = new ConfigurationPanel(getContext(), null, container);
        final TimerConfiguration timerView = new TimerConfiguration(getContext(), null);
        panel.setConfigurationContentView(timerView);
        panel.setConfigurationViewListener(() -> {
            if (!panel.isCancelled) {
                postDelayed(this::takePicture, timerView.seconds * 1000L);
            }
            if (listener != null) {
                listener.onDismissed();
            }
        });
    }

    // Redraws this view after a capture. The capture view holds no frame strip of its own.
    public void refreshFrames() {
        invalidate();
    }

    // Redraws the live preview after a capture.
    public void refreshPreview() {
        findViewById(R.id.cameraPreviewFrame_).invalidate();
    }

    public void finishUpAndExit() {
        // Release all resources to allow a clean exit.
        // Do not try to use the view after this function call.
        DebugLog.log("CACaptureView - finishUpAndExit");

        // Set first so any picture arriving during teardown is dropped before the sound player is
        // released.
        exiting = true;
        LocalBroadcaster.removeObservers(this, getContext());
        if (soundPlayer != null) {
            soundPlayer.release();
        }

        try {
            // Stops and detaches the source. Errors are logged so the exit can still finish.
            stopPreview();
            captureSource = null;
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    // This function determines if a capture with the current capture source can be started from
    // a given point on the screen.
    public boolean focus(final PointD startPoint) {
        if (!isReady()) {
            // The camera capture is not ready to capture photos.
            return false;
        }

        if (captureSource == null) {
            // No capture source has been selected.
            return false;
        }

        if (!captureSource.focusAtPoint(startPoint)) {
            // The capture source does not accept the start point.
            return false;
        }

        // Success.
        return true;
    }

    // Stop a running tap to focus.
    public void cancelFocus() {
        if (captureSource != null) {
            captureSource.cancelFocus();
        }
    }

    // Stop displaying the capture source.
    public void stopPreview() {
        DebugLog.log("CACaptureView - onPause");
        if (captureSource != null) {
            captureSource.release();
            captureSource.setListener(null);
            captureSource = null;
        }
    }

    // Starts displaying the capture source.
    public void startPreview() {
        DebugLog.log("CACaptureView - onResume");
        // Loads only when no source is active, so a resume after onPause reloads the last used
        // source on the executor.
        if (captureSource == null) {
            executor.execute(this::loadLastCaptureSource);
        }
    }

    // Initialize this capture view.
    public void setProject(final Project editCameraConfig) {

        // Must run before any capture, since the sound player and progress view are assigned here.
        cameraConfig = editCameraConfig;

        // Locate the progress view.
        progressView = (CAProgressView)findViewById(R.id.cameraProgressView);

        // Setup sound effects.
        soundPlayer = new SoundPlayer(1, getContext());
        shutterSoundId = soundPlayer.load(getContext(), R.raw.shutter_sound, 1);
        cameraNotReadySoundId = soundPlayer.load(getContext(), R.raw.camera_not_ready_sound, 1);
        captureSuccessSoundId = soundPlayer.load(getContext(), R.raw.capture_success_sound, 1);

        // Process camera changes.
        LocalBroadcaster.addObserver(this, getContext(), "DidSelectCaptureSourceNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Get camera settings from intent
                final Hashtable userData = (Hashtable)intent.getSerializableExtra("USER_DATA");
                final String source_id = (String)userData.get("CAPTURESOURCE");
                // A missing "DEVICE" entry falls back to device 0.
                final int camera_index = userData.containsKey("DEVICE") ? (int)userData.get("DEVICE") : 0;
                // Get selected capture source that we received in the select notification.
                final CaptureSourceManager registry = CaptureSourceManager.getInstance();
                switchCaptureSource(registry.findSource(source_id), camera_index);
            }
        });
    }

    // Forces the capture view to sync zoom settings from the active capture source.
    public void syncZoomFromSource() {
        if (captureSource != null) {
            // Keeps zoomLevel in step when the source changes zoom itself; otherwise zoomBy would
            // multiply a stale value.
            zoomLevel = captureSource.getCurrentZoom();
        }
    }

    // Zoom into the current capture source.
    public void zoom(final float scale) {

        // Does nothing when the source cannot zoom beyond 1×.
        if (captureSource == null || captureSource.getMaxZoom() <= 1.0f) {
            return;
        }

        zoomLevel *= scale;
        // Zoom multiplies, then clamps to the source's range. At 2.0 with scale 1.5 and max 4 it
        // becomes 3.0; scale 3 would give 6, clamped to 4.
        zoomLevel = Math.max(1.0f, Math.min(zoomLevel, captureSource.getMaxZoom()));

        // Set the zoom to the selected capture source.
        captureSource.setZoom(zoomLevel);
    }

    // Sets the listener that receives the captured images.
    public void setCACaptureViewListener(CaptureResultListener listener) {
        captureListener = listener;
    }

    // Listener interface that receives the captured image.
    public interface CaptureResultListener {
        void onImageCaptured(final Bitmap image, final String rawFileUrl);
    }
}
