/*
 * Describes the legacy camera source; createController builds a new LegacyCameraCapture bound to
 * this descriptor on every call.
 */
package app.camera.legacy;

import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.capture.CaptureSourceInfo;

public class LegacyCameraDevice extends CaptureSourceInfo {


	public LegacyCameraDevice(String model, String cameraName) {
		super(model, cameraName);
	}

	@Override
	public CaptureSource createController() {
		return new LegacyCameraCapture(this);
	}
}
