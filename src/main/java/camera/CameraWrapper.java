/*
 * Exposes a CameraInternal as a CameraController by forwarding options, camera state and timestamp
 * calls to the wrapped delegate. getDelegate hands back the internal object for callers that need
 * its wider API.
 */
package camera;

import androidx.annotation.NonNull;

import cameraapi.CameraController;
import cameraimpl.CameraInternal;
import cameraimpl.CameraState;
import capture.CaptureOptions;

/**
 * Delegate CameraInternal to CameraController
 */
public final class CameraWrapper implements CameraController {

    private final CameraInternal delegate;

    /**
     * Creates a new instance.
     */
    public CameraWrapper(@NonNull CameraInternal delegate) {
        this.delegate = delegate;
    }

    @Override
    public void applyOptions(@NonNull CaptureOptions.Builder options) {
        delegate.applyOptions(options);
    }

    @Override
    @NonNull
    public CameraState getCameraState() {
        return delegate.getCameraState();
    }

    @Override
    public long getTimestamp() {
        return delegate.getTimestamp();
    }

    @Override
    public int getSensorRotation() {
        // Sensor rotation is not taken from the delegate; callers always get 0.
        return 0;
    }

    public CameraInternal getDelegate() {
        return delegate;
    }

}
