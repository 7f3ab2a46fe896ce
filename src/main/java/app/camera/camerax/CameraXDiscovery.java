/*
 * Reports one CameraX capture source to the provider's listener when the device has at least one
 * camera. start runs the base start, then asks for the process camera provider. The future's
 * listener runs on the main executor, checks the camera list and posts the availability callback
 * to the main looper. A failed lookup is only logged, and no source is reported.
 */
package app.camera.camerax;

import app.camera.CaptureSourceProvider;
import app.core.ContextHolder;
import app.core.DebugLog;
import app.core.Localizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

public class CameraXDiscovery extends CaptureSourceProvider {

    private void discoverCameras() {
        Context context = ContextHolder.getInstance().getContext();
        final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
        future.addListener(()-> {
            try {
                ProcessCameraProvider cameraProvider = future.get();
                // When the camera list is empty, no device is reported and only a debug line is logged.
                if (cameraProvider.getAvailableCameraInfos().isEmpty()) {
                    DebugLog.logDebug("No cameras available on this device.");
                    return;
                }

                // One device stands for all cameras, and its model is a fixed literal, so every
                // discovery yields the same model value.
                CameraXDevice dev = new CameraXDevice("6d7284db-ea4e-49fe-80c5-1f59cadefdcc", Localizer.localize("Camera"));
                postToMain(() -> listener.onSourceAvailable(dev));
            } catch (ExecutionException | InterruptedException e) {
                DebugLog.logDebugFormat("Failed to discover cameras",e);
            }
        }, ContextCompat.getMainExecutor(context));

    }

    private void postToMain(Runnable runnable) {
        // Each call makes a new Handler on the main looper. Posting queues the callback for a
        // later main-loop turn, even though the future listener already runs on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public void start() {
        super.start();
        discoverCameras();
    }
}
