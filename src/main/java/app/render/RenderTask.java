/*
 * Runs one render behind the ImportTask progress UI. Before execution it picks the renderer whose
 * format identifier matches the request and forwards that renderer's progress. In the background
 * it calls the renderer's renderOutput directly on this task's thread. Afterwards it converts
 * errors and passes the file path to the ProgressListener. Progress is broadcast locally as a
 * percentage, together with a preview of the frame at that point in the project.
 */
package app.render;

import app.core.Cancellable;
import app.core.ContextHolder;
import app.core.DebugLog;
import app.core.LocalBroadcaster;
import app.core.Localizer;
import app.core.CodedException;
import app.core.SizeD;
import analytics.AnalyticsTracker;
import app.ui.dialogs.ImportTask;
import app.project.Project;

import android.app.Activity;
import android.graphics.Bitmap;

import com.welvilin.stopmotionstudio.frameeditor.ImageProducer;

import java.util.Hashtable;

public class RenderTask extends ImportTask {

    public interface ProgressListener {
        public void onFinished(String filepath);
    }

    public RenderTask(Activity activity, String title) {
        super(activity, title, Localizer.localizeMessage("Working…"));
    }

    @Override
    protected Object doInBackground(Object renderRequests) {
        return renderOutput((RenderRequest)renderRequests);
    }

    @Override
    protected void onPostExecute(Object s) {
        onRenderFinished((String)s);
    }

    @Override
    protected void onPreExecute(Object renderRequest) {
        onRenderStarted((RenderRequest) renderRequest);
    }

    @Override
    protected void onProgressUpdate(Object progress) {
        notifyRenderProgress((Integer) progress);
    }

    protected String renderOutput(RenderRequest request) {
        if (renderer == null) {
            DebugLog.logDebug("No renderer found.");
            return null;
        }

        return renderer.renderOutput(request);
    }

    @Override
    public void onCancel() {
        // Cancelling the renderer also clears the whole render cache through Renderer.onCancel.
        if (renderer != null) {
            renderer.onCancel();
        }
        super.onCancel();
    }

    protected void onRenderFinished(String filePath) {
        // The renderer's error is adopted only if the task has none yet, such as the
        // missing-renderer error set in onRenderStarted.
        if (renderer != null && error == null) error = renderer.error;

        // Catch error.
        if(error instanceof CodedException && ((CodedException) error).getLine() == 142) {
            AnalyticsTracker.getInstance().reportError("CARenderer",error);
            error = new Exception(Localizer.localize("The device does not support the selected format. Please choose a different format and try again."));
        }

        super.onPostExecute(filePath);
        // The listener is called only on success: the task was not cancelled, a path was returned
        // and there is no error.
        if (isCancelled() || filePath == null || error != null) {
            return;
        }
        if (progressListener != null) {
            progressListener.onFinished(filePath);
        }
    }

    protected void onRenderStarted(RenderRequest request) {
        super.onPreExecute(request);
        this.project = request.getProject();

        // Reset progress
        notifyRenderProgress(0);

        // Create renderer for the task.
        RendererFactory rendererFactory = new RendererFactory();
        this.renderer = rendererFactory.findRenderer(request.getFormat());
        if (this.renderer == null) {
            DebugLog.logDebug("No renderer found.");
            this.error = new Exception("No renderer found.");
            return;
        }

        this.renderer.setListener(new Renderer.RenderListener() {
            public void onFinished(String fileName) {
                DebugLog.logDebug("didFinishRendering");
            }

            public void onError() {
                DebugLog.logDebug("didFinishRenderingWithError");
            }

            // Forward progress events
            public void onProgress(float progress) {
                // Renderer ratios from 0 to 1 become whole percentages; for example, 0.4 becomes
                // 40.
                notifyRenderProgress((int)(progress*100.0));
            }
        });
    }

    protected void notifyRenderProgress(Integer percentage) {
        if(previewRenderer == null) {
            // Created lazily with the current project; onRenderStarted sets the project before its
            // first progress call.
            previewRenderer = new ImageProducer(project);
        }

        if(project == null || project.getFrames() == null) {
            DebugLog.logDebug("No project or framelist.");
            return;
        }

        // Maps the percentage to a frame: with 40 frames, 25% gives index 10; at 100% the index
        // equals the size, so no broadcast is sent.
        int frameIndex = (int)(project.getFrames().size() * percentage.intValue() * 0.01);
        if(frameIndex < project.getFrames().size()) {
            Bitmap preview = previewRenderer.getImage(project.getFrames().get(frameIndex), ImageProducer.ImageProducerType.ImageProducerTypePreview, new SizeD(600.0f,400.0f));

            Hashtable payload = new Hashtable();
            payload.put("progress",percentage);

            if (preview != null) payload.put("image",preview);

            LocalBroadcaster.sendWithData(
                ContextHolder.getInstance().getContext(),
                "NotificationProgress",
                payload
            );
        }
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void setOnFinished(ProgressListener listener) {
        setProgressListener(listener);
    }

    public Cancellable start(RenderRequest request) {
        return execute(request);
    }

    private Renderer renderer;
    protected ProgressListener progressListener;
    private Project project;
    private ImageProducer previewRenderer;
}
