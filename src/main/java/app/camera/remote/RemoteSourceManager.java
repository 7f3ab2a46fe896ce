/*
 * Browses the local network for remote cameras and turns each announcement into a
 * RemoteCaptureSource. start begins discovery, and every found service is resolved to a host and
 * port. The resulting source is handed to the provider's listener on the main thread. A lost
 * service is announced by broadcast under its service name, which is also the key of the source it
 * produced, so receivers can match the two.
 */
package app.camera.remote;

import app.camera.CaptureSourceProvider;
import app.core.ContextHolder;
import app.core.DebugLog;
import app.core.LocalBroadcaster;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Finds remote cameras announced on the local network (DNS-SD) and reports each as a
 * RemoteCaptureSource; a lost one is broadcast as removed.
 */
public class RemoteSourceManager extends CaptureSourceProvider {

    /**
     * DNS-SD service type the remote camera announces.
     */
    public static final String SERVICE_TYPE = "_stopmotioncamera._tcp.";

    private NsdManager nsdManager;

    @Override
    public void start() {
        super.start();
        Context context = ContextHolder.getInstance().getContext();
        // Kept in a field because the discovery callbacks call resolveService on it later.
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        // Without the service, discovery never starts and no remote camera is ever reported; the
        // base start has already run by then.
        if (nsdManager == null) {
            DebugLog.logDebug("No service discovery on this device.");
            return;
        }
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                DebugLog.logDebugFormat("Remote camera discovery failed [%d].", errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                        DebugLog.logDebugFormat("Remote camera not resolved [%d].", errorCode);
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo info) {
                        // Locale.US keeps the port in ASCII digits whatever the device language.
                        String url = String.format(Locale.US, "http://%s:%d", info.getHost().getHostAddress(), info.getPort());
                        RemoteCaptureSource source = new RemoteCaptureSource(info.getServiceName(), info.getServiceName(), url);
                        // Posting to the main looper makes the listener run on the main thread,
                        // whichever thread delivered the resolve callback.
                        new Handler(Looper.getMainLooper()).post(() -> listener.onSourceAvailable(source));
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                // Removal goes through a local broadcast rather than the listener, with the
                // service name as the id.
                LocalBroadcaster.sendWithData(context, "NOTIFICATION_CAPTURESOURCE_REMOVED", new Hashtable() {{
                    put("source id", serviceInfo.getServiceName());
                }});
            }
        });
    }
}
