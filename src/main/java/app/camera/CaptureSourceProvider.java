/*
 * Base for source providers: subclasses may override the empty start to begin discovery and report
 * each found source to the listener given through setListener.
 */
package app.camera;

import com.welvilin.stopmotionstudio.capture.CaptureSourceInfo;

public abstract class CaptureSourceProvider {

    protected CaptureSourceListener listener;

    public static interface CaptureSourceListener {
        public void onSourceAvailable(CaptureSourceInfo source);
    }

    public void start() {

    }

    public void setListener(CaptureSourceListener theListener) {
        this.listener = theListener;
    }
}
