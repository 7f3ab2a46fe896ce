/*
 * Handles the broadcast that follows the microphone permission request of AudioRecorderView. It
 * unregisters itself and checks the permission again. If access is still denied, it shows an error
 * alert whose two buttons both cancel the recorder, deleting its recording, and ask the host to
 * close it.
 */
package audiorecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvilin.stopmotionstudio.ui.CAAlertView;

import app.core.LocalBroadcaster;
import app.core.AppUtils;
import app.core.Localizer;

/**
 * Receives results of permissions requests.
 */
class PermissionReceiver extends BroadcastReceiver {

    /**
     * Attaches this receiver to an {@link AudioRecorderView}.
     *
     * @param audioRecorderView The {@link AudioRecorderView} this {@link PermissionReceiver} is
     *                          attached to.
     */
    PermissionReceiver(AudioRecorderView audioRecorderView) {
        super();
        this.audioRecorderView = audioRecorderView;
    }

    /** The {@link AudioRecorderView} this {@link PermissionReceiver} is attached to. */
    final AudioRecorderView audioRecorderView;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unregistered before anything else, so this receiver handles only one result broadcast.
        LocalBroadcaster.removeObserver(audioRecorderView.getContext(), this);
        // checkPermission also enables the record button when access was granted, so nothing more
        // is needed on success.
        if (!audioRecorderView.checkPermission()) {
            CAAlertView alertView = new CAAlertView(audioRecorderView.getContext());
            alertView.setAlertType(CAAlertView.AlertViewType.CAAlertViewTypeError);
            alertView.setMessage(Localizer.localize(
                    "audioreorder_microphone_access_help"));
            alertView.setTitle(Localizer.localize("Error"));

            alertView.setPositiveButton(Localizer.localize("OK"), (dialog, which) -> {
                audioRecorderView.cancel(true);
                audioRecorderView.contentListener.onCloseRequested();
            });
            // Both buttons cancel with delete true and request closing; this one first opens the
            // app settings so access can be granted there.
            alertView.setNegativeButton(Localizer.localize("Settings"), (dialog, which) -> {
                AppUtils.openAppSettings(audioRecorderView.getContext());
                audioRecorderView.cancel(true);
                audioRecorderView.contentListener.onCloseRequested();
            });
            alertView.show();
        }
    }
}
