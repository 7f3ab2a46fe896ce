/*
 * Shows a looping welcome video and, on first run, unpacks a bundled sample project into the
 * project store before enabling the continue button. onCreate checks the projects folder for
 * "welcome.stopmotion". If it exists, the button is enabled at once. Otherwise a WelcomeImportTask
 * extracts the asset archive into a fresh cache folder and registers it with ProjectStore; on
 * completion it reloads the store and enables the button. The task holds the activity only through
 * a weak reference and does nothing once the activity is gone or finishing. onDestroy releases the
 * video player.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import app.project.ProjectStore;

import app.core.FileManager;
import app.core.BackgroundTask;
import app.core.AppUtils;
import app.core.Localizer;
import app.core.DebugLog;
import app.core.ZipExtractor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CAVideoPlaybackView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class CAWelcomeActivity extends Activity {

    private static class WelcomeImportTask extends BackgroundTask {
        /**
         * Weak, so the running task does not keep a closed activity alive.
         */
        private final WeakReference activityRef;

        WelcomeImportTask(final CAWelcomeActivity activity) {
            activityRef = new WeakReference<CAWelcomeActivity>(activity);
            setThreadName("ImportProjectTask");
        }

        protected Boolean importWelcomeProject(final Void param) {
            final CAWelcomeActivity caWelcomeActivity = (CAWelcomeActivity)activityRef.get();
            if (caWelcomeActivity == null || caWelcomeActivity.isFinishing()) {
                // With no live activity there is nothing to import into, and TRUE is still
                // returned.
                return (Boolean.TRUE);
            }

            try {
                InputStream inputStream = caWelcomeActivity.getAssets().open("welcome/welcome.stopmotionstudiomobile");
                // Each import gets its own "import-<uuid>" cache folder, so repeated runs never
                // share a folder.
                File welcomeFolder = FileManager.getInstance().getCacheSubdirectory(String.format(Locale.US, "import-%s", AppUtils.generateUuid()));
                ZipExtractor projectImporter = new ZipExtractor();
                projectImporter.extract(inputStream, welcomeFolder.getPath(), null);
                // Registers the extracted folder under the name "welcome".
                ProjectStore.getInstance().addProject("welcome", welcomeFolder.getPath());
                inputStream.close();
            } catch (final Exception e) {
                DebugLog.logException(e);
                // onImportFinished does not check this result, so the button is enabled after a
                // failure too.
                return Boolean.FALSE;
            }

            return (Boolean.TRUE);
        }

        protected void onPreExecuteHook(final Void param) {
        }

        protected void onProgressHook(final Integer values) {
        }

        protected void onImportFinished(final Boolean success) {
            if (!isCancelled()) {
                final CAWelcomeActivity caWelcomeActivity = (CAWelcomeActivity)activityRef.get();
                if (caWelcomeActivity == null || caWelcomeActivity.isFinishing()) {
                    return;
                }

                // Reload so the newly added project appears in the store's list.
                ProjectStore.getInstance().reload();
                caWelcomeActivity.showContinueButton();
            }
        }

        @Override
        protected Object doInBackground(Object param) {
            // These BackgroundTask overrides only cast their generic arguments and forward them to
            // the typed methods above.
            return importWelcomeProject((Void)param);
        }

        @Override
        protected void onPostExecute(Object result) {
            onImportFinished((Boolean) result);
        }

        @Override
        protected void onPreExecute(Object param) {
            onPreExecuteHook((Void)param);
        }

        @Override
        protected void onProgressUpdate(Object values) {
            onProgressHook((Integer)values);
        }
    }

    private CAVideoPlaybackView videoView;

    private void showContinueButton() {
        Button button = (Button) findViewById(R.id.continueButton);
        button.setEnabled(true);
        // The button's text is set only here, at the moment it is enabled.
        button.setText(Localizer.localizedString("welcome_continue"));
    }

    public void onClickWelcomeContinueButton(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.log("CAWelcomeActivity - onCreate");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_welcome);

        Localizer.localizeViews((ViewGroup)findViewById(R.id.welcome_screen));
        videoView = (CAVideoPlaybackView)findViewById(R.id.playbackframelayout);
        videoView.loadRawResource(R.raw.idle_thumb_shorter);
        videoView.setLooping(true);

        File projectsFolder = new File(ProjectStore.getInstance().getProjectsPath());
        File welcomeFile = new File(projectsFolder, "welcome.stopmotion");
        // The welcome import runs only when that file is absent from the projects folder.
        if (!welcomeFile.exists()) {
            WelcomeImportTask task = new WelcomeImportTask(this);
            task.execute(null);
        } else {
            showContinueButton();
        }
    }

    @Override
    protected void onDestroy() {
        videoView.releasePlayer();
        super.onDestroy();
    }
}
