/*
 * Wraps a T_2, reached in a by casting a camera info to E_2, and reads CameraCharacteristics
 * values through b and a string through c.
 */
package t;

import android.hardware.camera2.CameraCharacteristics;

import b0.h_2;

import n.T_2;

import u.o_2;

import x.E_2;

public final class j_2 {
    private T_2 a;

    public j_2(T_2 impl) {
        this.a = impl;
    }

    public static j_2 a(o_2 cameraInfo) {
        E_2 implementation = ((E_2) cameraInfo).getImplementation();
        h_2.b(implementation instanceof T_2, "CameraInfo doesn't contain Camera2 implementation.");
        return ((T_2) implementation).m();
    }

    public Object b(CameraCharacteristics.Key key) {
        return this.a.n().a(key);
    }

    public String c() {
        return this.a.c();
    }
}
