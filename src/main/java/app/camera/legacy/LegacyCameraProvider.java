/*
 * Reports a single legacy camera source when the camera service lists at least one camera id.
 * start runs the base start, then checks synchronously on the calling thread and calls the
 * listener directly. An access failure is only logged and reports nothing.
 */
package app.camera.legacy;

import app.camera.CaptureSourceProvider;
import app.core.ContextHolder;
import app.core.DebugLog;
import app.core.Localizer;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

public class LegacyCameraProvider extends CaptureSourceProvider {

    private void registerLegacyCamera() {

        Context context = ContextHolder.getInstance().getContext();
        CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        try {

            String[] cameraIds =  manager.getCameraIdList();
            // Any number of ids yields the same single device.
            if (cameraIds.length > 0) {
                LegacyCameraDevice dev = new LegacyCameraDevice("6d7184db-ea4e-49fe-80c5-1f59cadefdc1", Localizer.localize("Legacy Camera"));
                listener.onSourceAvailable(dev);

            }

        } catch (CameraAccessException e) {
            DebugLog.logException(e);
        }
    }


    @Override
    public void start() {
        super.start();

        registerLegacyCamera();
    }

}
