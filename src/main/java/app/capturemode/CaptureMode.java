/*
 * Five capture modes; the selection view lists four of them, leaving out Video.
 */
package app.capturemode;

public enum CaptureMode {
    CACaptureModePhoto,
    CACaptureModeTimelapse,
    CACaptureModeVideo,
    CACaptureModeMulti,
    CACaptureModeTimer;
}
