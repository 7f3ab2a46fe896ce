/*
 * Adds a session capture callback to the mutable config of the wrapped ExtendableBuilder, and a
 * returns this so calls can be chained.
 */
package t;

import android.hardware.camera2.CameraCaptureSession;

import androidx.camera.camera2.impl.Camera2ImplConfig;

import androidx.camera.core.ExtendableBuilder;

public final class k_2 {
    ExtendableBuilder a;

    public k_2(ExtendableBuilder builder) {
        this.a = builder;
    }

    public k_2 a(CameraCaptureSession.CaptureCallback captureCallback) {
        this.a.getMutableConfig().insertOption(Camera2ImplConfig.SESSION_CAPTURE_CALLBACK_OPTION, captureCallback);
        return this;
    }
}
