/*
 * Keeps one process-wide list of capture sources, filled by two providers: a primary one chosen by
 * the "isCameraLegacyModeEnabled" preference (legacy or CameraX discovery) and a remote-source
 * manager. Both report through onSourceAdded, which drops keys already known and broadcasts
 * NOTIFICATION_CAPTURESOURCE_ADDED carrying only the key. Receivers then resolve the key with
 * findSource. A manual remote-camera entry is appended at construction.
 */
package app.camera;

import app.core.ContextHolder;
import app.core.DebugLog;
import app.core.LocalBroadcaster;
import app.core.Localizer;
import app.core.PreferenceStore;

import android.content.Context;

import app.camera.camerax.CameraXDiscovery;
import app.camera.legacy.LegacyCameraProvider;
import app.camera.remote.RemoteCaptureSource;
import app.camera.remote.RemoteSourceManager;

import com.welvilin.stopmotionstudio.capture.CaptureSourceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CaptureSourceManager {

    private static CaptureSourceManager instance;

    /**
     * Raw list of CaptureSourceInfo whose order views show as given; index 0 goes to the source
     * with the fixed key checked in onSourceAdded.
     */
    private final List sources = new ArrayList<CaptureSourceInfo>();
    private final CaptureSourceProvider primarySource;
    private final CaptureSourceProvider remoteSource;
    Context context = ContextHolder.getInstance().getContext();

    private CaptureSourceManager() {

        // The preference is read once, when the single instance is built.
        if (PreferenceStore.getInstance().getBoolean("isCameraLegacyModeEnabled", false)) {
            // Legacy camera provider
            this.primarySource = new LegacyCameraProvider();
        } else {
            // Modern camera provider.
            this.primarySource = new CameraXDiscovery();
        }
        // The listener is set before start so no source reported during start is lost.
        this.primarySource.setListener(new CaptureSourceProvider.CaptureSourceListener() {
            @Override
            public void onSourceAvailable(CaptureSourceInfo source) {
                onSourceAdded(source);
            }
        });
        this.primarySource.start();

        this.remoteSource = new RemoteSourceManager();
        this.remoteSource.setListener(new CaptureSourceProvider.CaptureSourceListener() {
            @Override
            public void onSourceAvailable(CaptureSourceInfo source) {
                onSourceAdded(source);
            }
        });
        this.remoteSource.start();


        // Added after both providers start, so sources they report synchronously inside start are
        // listed ahead of this entry.
        RemoteCaptureSource manualSource = new RemoteCaptureSource("CARemoteCameraManualCaptureSource", Localizer.localize("Remote Camera"));
        this.sources.add(manualSource);
    }

    private void onSourceAdded(CaptureSourceInfo source) {
        // Check if we already know that source and skip it in that case.
        for (CaptureSourceInfo cur : (List<CaptureSourceInfo>)this.sources) {
            // Keys match ignoring case, so "ABC" and "abc" count as the same source and the second
            // is dropped.
            if (source.getKey().equalsIgnoreCase(cur.getKey())) {
                DebugLog.logDebug("We already know that source. Don't add.");
                return;
            }
        }

        // This one fixed key is put first; every other new source is appended at the end.
        if (source.getKey().equalsIgnoreCase("6d7284db-ea4e-49fe-80c5-1f59cadefdcc")) {
            this.sources.add(0, source);
        } else {
            this.sources.add(source);
        }

        // The source is already in the list when this is sent, so a receiver calling findSource
        // with the key finds it.
        LocalBroadcaster.sendWithData(context,"NOTIFICATION_CAPTURESOURCE_ADDED",new Hashtable() {{
            put("source id", source.getKey());
        }});
    }

    /**
     * The first call builds the manager and starts both providers.
     */
    public static CaptureSourceManager getInstance() {
        if (instance == null) {
            instance = new CaptureSourceManager();
        }
        return instance;
    }

    /**
     * Returns the manager's own list, so callers see later additions.
     */
    public List getSources() {
        return this.sources;
    }

    /**
     * Linear scan with a case-insensitive key match that logs each comparison; returns null when
     * no key matches.
     */
    public CaptureSourceInfo findSource(String sourceId) {

        for (Object s : this.sources) {
            CaptureSourceInfo source = (CaptureSourceInfo)s;

            DebugLog.logDebugFormat("%s - %s",source.getKey(), sourceId);

            if (source.getKey().equalsIgnoreCase(sourceId)) {
                return  source;
            }
        }

        return null;

    }
}
