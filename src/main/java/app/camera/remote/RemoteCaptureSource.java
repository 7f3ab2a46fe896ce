/*
 * Describes one remote camera and builds its capture controller. The address is either fixed at
 * construction, as for a discovered camera, or read from the settings on every getUrl call when it
 * is null. A changed setting therefore applies to the next controller and description.
 */
package app.camera.remote;

import app.core.PreferenceStore;

import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.capture.CaptureSourceInfo;

/**
 * A remote camera reached over HTTP. A source made without an address (the manual one) uses the
 * address stored in the settings.
 */
public class RemoteCaptureSource extends CaptureSourceInfo {

    /**
     * Setting holding the address of the manually configured remote camera.
     */
    public static final String URL_PREFERENCE = "REMOTE_CAMERA_URL";

    /**
     * Null for the manual source. getUrl then falls back to the setting, which may itself be unset
     * and yield null.
     */
    private String url;

    public RemoteCaptureSource(String key, String title) {
        this(key, title, null);
    }

    public RemoteCaptureSource(String key, String title, String url) {
        super(key, title);
        this.url = url;
    }

    public String getUrl() {
        return url != null ? url : PreferenceStore.getInstance().getString(URL_PREFERENCE, null);
    }

    @Override
    public CaptureSource createController() {
        return new RemoteCameraCapture(getUrl(), getTitle(), this);
    }

    @Override
    public String getDescription() {
        return getUrl();
    }

    @Override
    public CaptureSource.CaptureSourceType getSourceType() {
        return CaptureSource.CaptureSourceType.RemoteCamera;
    }
}
