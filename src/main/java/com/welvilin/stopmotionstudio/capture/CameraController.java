/*
 * Declares the eight capture orientations and the get/set pair that controllers implement and that
 * OrientationSelectionView uses to read and change the current orientation.
 */
package com.welvilin.stopmotionstudio.capture;

public interface CameraController {

    public enum CameraOrientation {
        CAImageOrientationUp,
        CAImageOrientationDown,
        CAImageOrientationLeft,
        CAImageOrientationRight,
        CAImageOrientationUpMirrored,
        CAImageOrientationDownMirrored,
        CAImageOrientationLeftMirrored,
        CAImageOrientationRightMirrored,
    };

    void setImageOrientation(CameraOrientation imageOrientation);
    CameraOrientation getImageOrientation();
}
