/*
 * Handles the result of a camera permission request started by CACaptureView. It clears the
 * pending flag and unregisters itself. If access is still missing, it marks the permission as
 * denied and shows an error alert that offers the app settings.
 */
package com.welvilin.stopmotionstudio.capture;

import app.core.LocalBroadcaster;
import app.core.AppUtils;
import app.core.Localizer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvilin.stopmotionstudio.ui.CAAlertView;

class PermissionResultReceiver extends BroadcastReceiver {

    final CACaptureView captureView;

    PermissionResultReceiver(final CACaptureView captureView) {
        this.captureView = captureView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Camera permission result received.
        captureView.permissionRequested = false;
        // Removing itself right away keeps one receiver per request, since a later request
        // registers a new one.
        LocalBroadcaster.removeObserver(captureView.getContext(), this);

        if (captureView.hasCameraPermission()) {
            // Permission was granted.
            return;
        }

        // requestCameraPermission checks this flag and makes no further requests for the rest of
        // this view's life.
        captureView.permissionDenied = true;

        final CAAlertView alert = new CAAlertView(captureView.getContext());
        alert.setAlertType(CAAlertView.AlertViewType.CAAlertViewTypeError);
        alert.setMessage(Localizer.localize(Localizer.localize("The app needs access to your camera in order to capture photos.")));
        alert.setTitle(Localizer.localize("Error"));
        alert.setPositiveButton(Localizer.localize("OK"), (dialog, which) -> {
            // nop.
        });
        alert.setNegativeButton(Localizer.localize("Settings"), (dialog, which) -> {
            AppUtils.openAppSettings(captureView.getContext());
        });

        ((Activity)captureView.getContext()).runOnUiThread(alert::show);
    }
}
