/*
 * Base for every output renderer: a BackgroundTask whose lifecycle callbacks become RenderListener
 * calls. Its outcome is a file path, or null with the public error field set. Results and
 * intermediate files go under a rendercache folder in the external cache directory, one subfolder
 * per project name.
 */
package app.render;

import app.core.BackgroundTask;
import app.core.CodedException;
import app.core.DebugLog;
import app.core.FileManager;
import app.project.Project;

import java.io.File;
import java.util.List;

public abstract class Renderer extends BackgroundTask {
    public interface  RenderListener {
        void onFinished(String fileName);
        void onError();
        void onProgress(float ratio);
    };

    public static void clearRenderCache() {
        try  {
            String path = getRenderCacheDir();
            // Any error, including a missing external cache directory, is only printed, so
            // clearing is best effort.
            FileManager.getInstance().deleteRecursively(new File(path));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static String getRenderCacheDir() throws CodedException {
        File baseDirectory = FileManager.getInstance().getExternalCacheDirectory();
        if (baseDirectory == null)
            throw new CodedException("External storage not available.", "CARenderer", 59);

        File renderCache = new File(baseDirectory.getPath(), "rendercache");
        return renderCache.getPath();
    }

    @Override
    protected void onPostExecute(Object o) {
        String path = (String)o;
        notifyFinish(path);
    }

    @Override
    protected void onPreExecute(Object o) {
        RenderRequest request = (RenderRequest) o;
        onRenderStart(request);
    }

    @Override
    protected void onProgressUpdate(Object o) {
        notifyProgress((Float) o);
    }

    /**
     * The default test for reusable output is existence only; MovieRenderer also compares the
     * video size.
     */
    protected boolean isOutputPresent(RenderFormat format,String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Cancel the current task + clear the render cache folder.
     */
    @Override
    public void onCancel() {
        // We don't need the files in cache folder anymore.
        clearRenderCache();
        // Deletion runs before the base cancel and covers the whole rendercache folder, so cached
        // output of other projects is removed too.
        super.onCancel();
    }

    /**
     * Get the unique folder to render result into and all intermediate results.
     * @param project The project that will be rendered.
     * @return The render path for the project.
     */
    public String getRenderFolder(Project project) throws CodedException {
        String baseDirectory = getRenderCacheDir();
        File renderCache = new File(baseDirectory, project.getName());
        // mkdirs runs on every call so callers can write into the folder at once; projects with
        // the same name share one folder.
        renderCache.mkdirs();
        DebugLog.logDebug("Use rendercache folder:" + renderCache.getPath());
        return renderCache.getPath();
    }

    /********************************************************************************
     * Events
     ********************************************************************************/
    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    protected void notifyFinish(String filePath) {
        if (isCancelled()) return;
        if (listener == null) return;
        // A null path, which is the failure result of renderOutput, becomes onError; nothing is
        // reported after cancellation.
        if(filePath == null) {
            listener.onError();
            return;
        }
         listener.onFinished(filePath);
    }

    protected void notifyProgress(Float progressRatio) {
        if (listener == null) return;
        listener.onProgress(progressRatio);
    }

    protected void onRenderStart(RenderRequest request) {}
    protected abstract String renderOutput(RenderRequest request);

    public abstract List getFormats();
    public Exception error;
    protected RenderListener listener;
}
