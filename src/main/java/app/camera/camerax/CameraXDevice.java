package app.camera.camerax;

import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.capture.CaptureSource2;

public class CameraXDevice extends CaptureSource2 {


	public CameraXDevice(String model, String cameraName) {
		super(model, cameraName);
	}

	/**
	 * Each call builds a new controller bound to this device.
	 */
	@Override
	public CaptureSource createController() {
		return new LocalCameraXCapture(this);
	}
}
