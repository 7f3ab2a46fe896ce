/*
 * Receives events from the active capture source for a CACaptureView and works directly on that
 * view's package-level fields: the source, the sound player and its sound ids, the progress view
 * and the result listener. When the source reports its status, this resets white balance, focus
 * and exposure to automatic and announces the source with a broadcast. After a capture it plays a
 * feedback sound, then on the UI thread passes the bitmap and any raw file path to the listener
 * and reports any error. Out-of-memory failures get an alert that quits the app; other errors go
 * to AppUtils.showError.
 */
package com.welvilin.stopmotionstudio.capture;

import app.core.LocalBroadcaster;
import app.core.AppUtils;
import app.core.DebugLog;
import app.core.PreferenceStore;
import app.core.CodedException;
import app.core.Localizer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CAAlertView;

import java.util.HashMap;

class CaptureCallback implements CaptureSource.CaptureListener {

    /**
     * CACaptureView creates a new callback for each source it switches to, bound to itself, so
     * that callbacks from the source can reach its state.
     */
    final CACaptureView captureView;

    CaptureCallback(final CACaptureView captureView) {
        this.captureView = captureView;
    }

    @Override
    public void onStatusChanged(int camera_index) {
        // The capture source manager has finished initializing the camera.

        // Set the default white balance, focus and exposure modes.
        captureView.captureSource.setWhiteBalanceMode(CaptureSource.WhiteBalanceMode.AutoWhiteBalance);
        captureView.captureSource.setFocusMode(CaptureSource.FocusMode.AutoFocus);
        captureView.captureSource.setExposureMode(CaptureSource.ExposureMode.AutoExposure);

        // Reset the camera mode.
        PreferenceStore.getInstance().putInt("CameraMode", 0);

        ((Activity)captureView.getContext()).runOnUiThread(() -> {
            captureView.findViewById(R.id.capturePreviewProgressBar).setVisibility(View.GONE);

            // The source may have been released while this runnable waited, because stopPreview
            // sets it to null; the notification is sent only for a live source.
            if (captureView.captureSource != null) {
                LocalBroadcaster.sendWithData(captureView.getContext(), "DidInitCaptureSourceNotification", new CaptureSourceExtras(CaptureCallback.this));
            }
        });
    }

    @Override
    public void onError(CodedException ex) {
        DebugLog.logException(ex);
        // The cause is checked instead of the exception itself, because the out-of-memory failure
        // arrives wrapped in a CodedException.
        if (ex.getCause() != null && ex.getCause() instanceof OutOfMemoryError) {
            // There is not enough memory to capture a photo.
            final CAAlertView alert = new CAAlertView(captureView.getContext());
            alert.setAlertType(CAAlertView.AlertViewType.CAAlertViewTypeCaution);
            alert.setMessage(Localizer.localizeMessage("There is not enough free memory to run this program. Quit one or more applications, and then try again."));
            alert.setPositiveButton(Localizer.localize("OK"), (dialog, which) -> System.exit(0));
            // Shows the alert directly on the main thread and otherwise posts it there, so the
            // dialog is shown from the UI thread in both cases.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                alert.show();
            } else {
                ((Activity)captureView.getContext()).runOnUiThread(alert::show);
            }
        } else {
            // Translate all exceptions to real user messages.
            AppUtils.showError(captureView.getContext(), ex, "CACaptureView", 363);
        }
    }

    @Override
    public void onImageCaptured(final Bitmap picture, final HashMap captureInfo, final CodedException error) {
        // The capture source manager has finished capturing a picture.

        if (captureView.exiting) {
            // Stops here once finishUpAndExit has run, because the sound player has been released
            // by then.
            return;
        }

        if (PreferenceStore.getInstance().getBoolean("isShutterSoundEnabled", true)) {
            // Play the shutter sound.
            if (picture == null) {
                captureView.soundPlayer.playSound(captureView.cameraNotReadySoundId);
            }
            if (picture != null) {
                captureView.soundPlayer.playSound(captureView.captureSuccessSoundId);
            }
        }

        ((Activity)captureView.context).runOnUiThread(() -> {
            String rawFileUrl = null;
            // The rawFileURL key is present only when the source wrote a raw file; otherwise the
            // listener receives null.
            if (captureInfo != null && captureInfo.containsKey("rawFileURL")) {
                rawFileUrl = (String)captureInfo.get("rawFileURL");
            }
            if (captureView.captureListener != null) {
                captureView.captureListener.onImageCaptured(picture, rawFileUrl);
            }

            if (captureView.captureSource != null &&
                    captureView.captureSource.getSourceType() == CaptureSource.CaptureSourceType.RemoteCamera) {
                // Hides the progress view that takePicture shows for remote cameras.
                captureView.progressView.setVisibility(View.GONE);
            }

            if (error != null) {
                // The error is reported after the listener runs, so a picture that arrives
                // together with an error is still delivered.
                onError(error);
            }
        });
    }
}
