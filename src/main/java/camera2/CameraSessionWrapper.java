/*
 * Adapts a CameraCaptureSession to the CaptureSessions.Session interface, so callers pass an
 * Executor while the platform session still receives a Handler. Each capture call wraps the
 * caller's callback in a CaptureSessions.CallbackAdapter and forwards it along with the handler
 * stored by wrap. The handler is kept as a plain Object inside a private holder and is cast back
 * on every call.
 */
package camera2;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.Executor;

import androidx.core.util.Preconditions;

class CameraSessionWrapper implements CaptureSessions.Session {

    final CameraCaptureSession session;
    /**
     * Typed as Object so it can hold the private HandlerHolder; both capture methods cast it, so
     * any other type here makes them throw ClassCastException.
     */
    final Object handlerHolder;

    CameraSessionWrapper(CameraCaptureSession session, Object handlerHolder) {
        this.session = (CameraCaptureSession) Preconditions.checkNotNull(session);
        this.handlerHolder = handlerHolder;
    }

    static CaptureSessions.Session wrap(CameraCaptureSession session, Handler handler) {
        return new CameraSessionWrapper(session, new HandlerHolder(handler));
    }

    @Override
    public CameraCaptureSession getSession() {
        return session;
    }

    @Override
    public int setRepeatingRequest(CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        CaptureSessions.CallbackAdapter callback2 = new CaptureSessions.CallbackAdapter(executor, callback);
        HandlerHolder hh = (HandlerHolder) handlerHolder; //always HandlerHolder
        return session.setRepeatingRequest(request, callback2, hh.handler);
    }

    @Override
    public int captureBurst(List<CaptureRequest> requests, Executor executor,
            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        CaptureSessions.CallbackAdapter callback2 = new CaptureSessions.CallbackAdapter(executor, callback);
        HandlerHolder hh = (HandlerHolder) handlerHolder; //always HandlerHolder
        return session.captureBurst(requests, callback2, hh.handler);
    }

    private static class HandlerHolder {
        final Handler handler;

        HandlerHolder(Handler handler) {
            this.handler = handler;
        }
    }

}
