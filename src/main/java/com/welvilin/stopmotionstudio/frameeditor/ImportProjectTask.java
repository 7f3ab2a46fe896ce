/*
 * Imports a zipped project from a Uri in the background. It extracts the archive into a fresh
 * uuid-named cache folder while publishing progress, refuses projects from a newer version, loads
 * the project and adds its frames that have media to a PasteboardFrames. The extractor is kept in
 * currentWorker so onCancel can stop it. Errors land in the inherited error field, and
 * notifyListener calls the listener only when there is no error and no cancel.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import app.project.Frame;
import app.project.Project;

import app.core.CodedException;
import app.core.AppUtils;
import app.core.Localizer;
import app.core.FileManager;
import app.core.ZipExtractor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import app.ui.dialogs.ImportTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class ImportProjectTask extends ImportTask {
    private OnProjectImportedListener listener;

    public interface OnProjectImportedListener {
        void onImported(Uri url);
    }

    public ImportProjectTask(Activity activity){
        super(activity, "ImportProjectTask");
    }

    private ZipExtractor currentWorker;

    @Override
    protected Object doInBackground(Object param) {
        Uri url = (Uri)param;
        return importProject(url);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyListener((Uri) result);
    }

    @Override
    public void onCancel() {
        if (currentWorker != null) {
            currentWorker.onCancel();
        }
        super.onCancel();
    }

    protected Uri importProject(Uri url) {
        // 1. open the url.
        if (url == null) {
            error = new FileNotFoundException();
            return null;
        }

        Context context = getActivity();
        if (context == null)
        {
            return null;
        }

        // 2. Import the project file.
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(url);

            if (inputStream == null) {
                error = new FileNotFoundException();
                return null;
            }

            // import to a temp. folder.
            File path = FileManager.getInstance().getCacheSubdirectory(String.format(Locale.US, "import-%s", AppUtils.generateUuid()));

            currentWorker = new ZipExtractor();
            final ImportProjectTask task = this;
            // Progress values from the extractor are cast to int and published through the task.
            currentWorker.extract(inputStream, path.getPath(), value -> task.publishProgress((int) value));

            inputStream.close();

            if (!isCancelled()) {
                if (error == null) {
                    try {
                        // Check whether the movie was made with a newer version.
                        if (Project.isNewerVersion(path)) {
                            throw new CodedException(Localizer.localize("This movie was made with a newer version of Stop Motion Studio. It will open here after a future update."),
                                    "CAImportProjectTask",
                                    651);

                        }

                        Project p = new Project(path.getPath());
                        p.load();

                        PasteboardFrames pb = new PasteboardFrames();
                        ArrayList<Frame> source = new ArrayList<Frame>();
                        // Frames without media are left out of the pasteboard.
                        for (Frame f : p.getFrameList())
                        {
                            if (f.hasMedia())
                            {
                                source.add(f);
                            }
                        }
                        pb.addFrames(p, source);

                    }
                    catch (Exception e) {
                        error = e;
                    }
                }
            }

            // Returned even when error was set above or the task was cancelled; notifyListener
            // filters those cases.
            return Uri.fromFile(path);
        }
        catch (Exception e) {
            error = e;
        }

        return null;
    }

    /**
     * Skips everything when the activity is gone. The listener is called only for a result that is
     * not cancelled, has no error and has a non-null path; the base onPostExecute then runs in
     * every case that gets this far.
     */
    protected void notifyListener(Uri result) {
        // Verify
        if (getActivity() == null) {
            return;
        }

        // On Finish

        if (!isCancelled() && (result != null) && (error == null) && (result.getPath() != null)) {
            OnProjectImportedListener listener = this.listener;

            if (listener != null) {
                listener.onImported(result);
            }
        }

        super.onPostExecute(result);
    }

    public void setListener(OnProjectImportedListener listener) {
        this.listener = listener;
    }
}
