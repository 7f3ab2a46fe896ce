package com.welvilin.stopmotionstudio.capture;

import java.util.Hashtable;

// User data of the notification that a capture source has been initialized.
class CaptureSourceExtras extends Hashtable {

    final CaptureCallback callback;

    /**
     * Takes the view's source at construction time and sends it under "CAPTURESOURCE".
     */
    CaptureSourceExtras(final CaptureCallback callback) {
        this.callback = callback;
        put("CAPTURESOURCE", callback.captureView.captureSource);
    }
}
