/*
 * Extracts a zip project archive, read through a content URI, into a new uniquely named cache
 * subdirectory, loads it as a Project, and stores its valid frames on the pasteboard through
 * PasteboardImporter so they can then be pasted with importFromPasteboard. doInBackground runs
 * importProject, and onPostExecute passes the directory URI to deliverResult, which notifies the
 * listener. activeTask keeps the extractor so onCancel can stop the extraction.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import app.ui.dialogs.ImportTask;

import app.core.AppUtils;
import app.core.FileManager;
import app.core.ZipExtractor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.project.Frame;
import app.project.Project;

public class ProjectImportTask extends ImportTask {

    private ZipExtractor activeTask;
    private ProjectImportListener listener;

    public ProjectImportTask(Activity activity) {
        super(activity, "ImportProjectTask");
    }

    /**
     * The directory URI comes back even when loading or storing the project fails; in that case
     * error is set, so deliverResult skips the listener.
     */
    protected Uri importProject(Uri uri) {
        if (uri == null) {
            error = new FileNotFoundException();
            return null;
        }

        Context activity = getActivity();
        if (activity == null) return null;

        try {
            ContentResolver contentResolver = activity.getContentResolver();
            InputStream in = contentResolver.openInputStream(uri);

            if (in == null) {
                error = new FileNotFoundException();
                return null;
            }

            // A fresh UUID gives each import its own directory, so repeated imports of the same
            // archive never share files.
            String exportName = String.format(Locale.US, "import-%s", AppUtils.generateUuid());
            File outputDir = FileManager.getInstance().getCacheSubdirectory(exportName);

            ZipExtractor extractor = new ZipExtractor();
            activeTask = extractor;
            // Extractor progress is cast to int before publishing, so fractional values are
            // truncated.
            extractor.extract(in, outputDir.getPath(),
                    progress -> ProjectImportTask.this.publishProgress((int) progress)
            );

            in.close();

            // Loading is skipped when the extraction was cancelled or had already recorded an
            // error.
            if (!isCancelled() && error == null) {
                try {
                    Project project = new Project(outputDir.getPath());
                    project.load();

                    PasteboardImporter importer = new PasteboardImporter();

                    List<Frame> frames = new ArrayList<>();
                    for (Frame f : project.getFrameList()) {
                        // Only frames passing isValid reach the pasteboard, so the later paste
                        // copies just those.
                        if (f.isValid()) frames.add(f);
                    }

                    importer.storePasteboard(project, frames);
                } catch (Exception exception) {
                    error = exception;
                }
            }

            return Uri.fromFile(outputDir);
        } catch (Exception exception) {
            error = exception;
            return null;
        }
    }

    @Override
    public void onCancel() {
        if (activeTask != null) activeTask.onCancel();
        super.onCancel();
    }

    protected void deliverResult(Uri target) {
        if (getActivity() == null) return;

        // Besides the usual cancel and error checks, the URI must have a path before the listener
        // is called.
        if (!isCancelled() && target != null && error == null && target.getPath() != null) {
            if (listener != null) {
                listener.onProjectImported(target);
            }
        }

        super.onPostExecute(target);
    }

    public void setListener(ProjectImportListener listener) {
        this.listener = listener;
    }

    public interface ProjectImportListener {
        void onProjectImported(Uri file);
    }

    @Override
    protected Object doInBackground(Object data) {
        return importProject((Uri) data);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Uri) result);
    }
}
