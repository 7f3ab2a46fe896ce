/*
 * Describes the CameraX capture source; createController builds a new LocalCameraXCapture bound to
 * this descriptor on every call.
 */
package app.camera.camerax;

import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.capture.CaptureSourceInfo;

public class CameraXDevice extends CaptureSourceInfo {


	public CameraXDevice(String model, String cameraName) {
		super(model, cameraName);
	}

	@Override
	public CaptureSource createController() {
		return new LocalCameraXCapture(this);
	}
}
