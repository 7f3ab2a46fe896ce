/*
 * Handles the local broadcast sent after a permission request. It unregisters itself so it acts
 * once per request, then checks the permission directly. If access is granted it reloads the music
 * library; otherwise it shows an error alert whose second button opens the app settings.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audiopicker;

import app.core.AppUtils;
import app.core.LocalBroadcaster;
import app.core.Localizer;

import com.welvilin.stopmotionstudio.ui.CAAlertView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PermissionResultReceiver extends BroadcastReceiver {
    
    /**
     * The library view that registered this receiver; it supplies the context and is reloaded when
     * access is granted.
     */
    final MusicLibraryView outer;

    PermissionResultReceiver( MusicLibraryView musicLibraryView ) {
        super();
        this.outer = musicLibraryView;
    }

    @Override
    public void onReceive(Context context,Intent intent) {
        // Removed before acting, so a later broadcast does not run this handler again.
        LocalBroadcaster.removeObserver( this.outer.getContext(), this );

        // Checks the permission again instead of reading the results from the intent.
        if        (  this.outer.hasPermission() ) {
            // Permission granted.
            outer.loadRecordings();
        } else {
            CAAlertView config = new CAAlertView(this.outer.getContext());
            config.setType(CAAlertView.AlertViewType.CAAlertViewTypeError);
            config.setMessage(Localizer.localize(Localizer.localize("The app needs access to your music library in order to import music and audio clips.")));
            config.setTitle(Localizer.localize("Error"));
            config.setPositiveButton(Localizer.localize("OK"), (dialog, id) -> {
                // Do nothing.
            });
            // Opens the app's settings screen, where the user can grant access; the OK button only
            // closes the alert.
            config.setNegativeButton(Localizer.localize("Settings"), (dialog, id) -> {
                AppUtils.openAppSettings(this.outer.getContext());
            });
            config.show();
        }
    }
}
