package t;

import android.hardware.camera2.CameraCaptureSession;

import m.a_2;

import u.z_2;

public final class k_2 {
    z_2 a;

    public k_2(z_2 builder) {
        this.a = builder;
    }

    /**
     * Returns this so calls can be chained on the same builder.
     */
    public k_2 a(CameraCaptureSession.CaptureCallback captureCallback) {
        this.a.b().D(a_2.N, captureCallback);
        return this;
    }
}
