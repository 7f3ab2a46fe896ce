/*
 * Imports a project archive chosen by URI. The background step opens it through the content
 * resolver, unzips it into a new cache folder with progress reports, and rejects projects marked
 * as from a newer version. It then loads and re-saves the project and adds it to ProjectStore
 * under a name derived from the given file name. Exceptions are kept in the inherited error field,
 * and the step returns null. On success it returns the folder's file URI, which deliverResult
 * passes to the ImportListener unless the task was cancelled or the activity is gone. Cancelling
 * also stops a running extraction.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import app.project.Project;
import app.project.ProjectStore;

import app.core.FileManager;
import app.core.CodedException;
import app.core.AppUtils;
import app.core.Localizer;
import app.core.DebugLog;
import app.core.ZipExtractor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import app.ui.dialogs.ImportTask;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public class ImportProjectTask extends ImportTask {

    /**
     * Held so onCancel can reach an extraction in progress.
     */
    private ZipExtractor importer;

    private ImportListener listener;

    private final String projectName;

    public interface ImportListener {
        void onProjectImported(Uri projectUri);
    }

    ImportProjectTask(final Activity context, final String atName) {
        super(context, "ImportProjectTask");
        projectName = atName;
    }

    @Override
    public void onCancel() {
        super.onCancel();

        // Null until extraction has started.
        if (importer != null) {
            importer.onCancel();
        }
    }

    protected Uri importProject(Uri param) {
        Context mContext = getActivity();
        if (mContext == null) {
            return null;
        }

        InputStream inputStream = null;
        try {
            inputStream = mContext.getContentResolver().openInputStream(param);
            if (inputStream == null) {
                throw new Exception("Could not open file.");
            }

            String projectTitle;
            if (projectName != null) {
                // Uses the base name of the given file name; without one, the localized default
                // title is used.
                projectTitle = FileManager.getBaseName(projectName);
            } else {
                projectTitle = Localizer.localizedString("My First Movie");
            }

            File projectFolder = FileManager.getInstance().getCacheSubdirectory(String.format(Locale.US, "import-%s", AppUtils.generateUuid()));
            importer = new ZipExtractor();
            // Each progress value from the extractor is cast to int and published.
            importer.extract(inputStream, projectFolder.getPath(), progress -> publishProgress((int) progress));
            // After a cancelled extraction, the version check, load, save and store registration
            // are skipped, though the folder URI is still returned.
            if (!isCancelled()) {
                if (Project.isFromNewerVersion(projectFolder)) {
                    throw new CodedException(Localizer.localizedString("This movie was made with a newer version of Stop Motion Studio. It will open here after a future update."), "CAProjectExplorer", 650);
                }

                Project previewProject = new Project(projectFolder.getPath());
                previewProject.load();
                previewProject.save();
            }

            if (!isCancelled()) {
                ProjectStore.getInstance().addProject(projectTitle, projectFolder.getPath());
            }

            return Uri.fromFile(projectFolder);

        } catch (Exception e) {
            error = e;
            // A CodedException whose getLine() is 0x184 is replaced by an unknown-format message
            // that wraps the original.
            if (e instanceof CodedException && ((CodedException) e).getLine() == 0x184) {
                error = new CodedException(Localizer.localizedString("Unknown file format. Select a Stop Motion Studio project file."), "CAProjectExplorer", 0x288, e);
            }
        } finally {
            if ( inputStream != null ) {
                try {
                    inputStream.close();
                } catch ( final Exception e ) {
                    DebugLog.logException(e);
                }
            }
        }

        return null;
    }

    protected void deliverResult(final Uri result) {
        super.onPostExecute(result);
        // A failed import still delivers null to the listener; only cancellation, a missing
        // activity or a missing listener stop delivery.
        if (isCancelled() || getActivity() == null || listener == null) {
            return;
        }
        listener.onProjectImported(result);
    }

    @Override
    protected Object doInBackground(Object param) {
        return importProject((Uri)param);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Uri) result);
    }

    public void setListener(ImportListener listener) {
        this.listener = listener;
    }
}
