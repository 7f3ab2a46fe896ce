/*
 * Handles the broadcast that carries the result of the microphone permission request. It
 * unregisters itself first, so it acts on one result only. If permission is still missing it shows
 * an error alert; both its buttons cancel the recording and close the panel, and the Settings
 * button also opens the app's settings page first.
 */
package audio2;

import com.welvilin.stopmotionstudio.ui.CAAlertView;

import app.core.AppUtils;
import app.core.LocalBroadcaster;
import app.core.Localizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PermissionReceiver extends BroadcastReceiver {
    final AudioRecorderView recorderView;

    PermissionReceiver(AudioRecorderView recorderView) {
        super();
        this.recorderView = recorderView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcaster.removeObserver(this.recorderView.getContext(), this);
        // Also enables the record button when the permission was granted.
        if (!this.recorderView.hasRecordPermission()) {
            CAAlertView config = new CAAlertView(this.recorderView.getContext());
            config.setType(CAAlertView.AlertViewType.CAAlertViewTypeError);
            config.setMessage(Localizer.localize("audioreorder_microphone_access_help"));
            config.setTitle(Localizer.localize("Error"));
            PermissionReceiver receiver = this;
            config.setPositiveButton(Localizer.localize("OK"), (dialog, which) -> {
                receiver.recorderView.cancelRecording(true);
                receiver.recorderView.delegate.close();
            });
            config.setNegativeButton(Localizer.localize("Settings"), (dialog, which) -> {
                AppUtils.openAppSettings(receiver.recorderView.getContext());
                receiver.recorderView.cancelRecording(true);
                receiver.recorderView.delegate.close();
            });
            config.show();
        }
    }
}
