package com.welvilin.stopmotionstudio;

import app.project.ProjectStore;

import app.core.FileManager;
import app.core.Localizer;
import app.core.DebugLog;
import app.core.PreferenceStore;
import app.core.SizeD;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welvilin.stopmotionstudio.projectexplorer.CAProjectExplorerActivity;
import com.welvilin.stopmotionstudio.ui.CAAlertView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import analytics.AnalyticsTracker;

/**
 * Launch activity. It shows the splash artwork, runs the startup checks on a background thread,
 * and opens the project explorer only if every check passes.
 */
public class MainActivity extends Activity {

    /**
     * A single worker, so the startup checks run off the UI thread and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The handler that was the default before this activity installed its own, and the one it
     * installed, so a new instance replaces its own handler instead of wrapping it.
     */
    private static Thread.UncaughtExceptionHandler previousHandler;
    private static Thread.UncaughtExceptionHandler installedHandler;

    /**
     * Runs on the executor thread, so every alert goes through runOnUiThread. If storage is short
     * it returns early and never starts the explorer.
     */
    private void runStartupChecks() {
        try {
            // A failing setup is only logged, and the remaining checks still run.
            FileManager.getInstance().prepareDirectories();
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

        // Check if we have enough storage space.
        DebugLog.log("Check if we have enough storage space.");
        try {
            final File directory = new File(ProjectStore.getInstance().getRootPath());
            // Converts bytes to MB by integer division. 314,572,800 bytes gives 300 and passes;
            // anything under 300 MB shows the alert.
            final long freeSpace = directory.getUsableSpace() / 1024 / 1024;
            if (freeSpace < 300) {
                final CAAlertView alert = new CAAlertView(MainActivity.this);
                alert.setAlertType(CAAlertView.AlertViewType.CAAlertViewTypeCaution);
                alert.setMessage(Localizer.localizeMessage("Not enough storage space to run this program. Free up some space by deleting apps or media files and then try again."));
                // Both OK and cancel end the process, so the app never continues past this alert.
                alert.setPositiveButton(Localizer.localize("OK"), (dialog, which) -> System.exit(0));
                alert.cancelListener = dialog -> System.exit(0);
                runOnUiThread(alert::show);
                final Exception ex = new Exception("Not enough storage space.");
                DebugLog.log("Not enough storage space.");
                AnalyticsTracker.getInstance().reportError("MainActivity-112", ex);
                return;
            }
        } catch (Exception ex) {
            // An error while reading free space is only logged, and startup carries on as if space
            // were enough.
            DebugLog.logException(ex);
        }

        // Reset some settings when the welcome screen has not been shown yet.
        if (!PreferenceStore.getInstance().getBoolean("isWelcomeShown")) {
            DebugLog.log("Show Welcome.");
            // First run only: the grid is turned off and the camera choice is reset to device
            // index 0.
            PreferenceStore.getInstance().putBoolean("CAPTURE_GRID", false);
            PreferenceStore.getInstance().putInt("CALOCALCAMERA_LASTDEVICE_INDEX", 0);
        }

        // Check if the shared folder exists.
        try {
            final File sharedFolder = FileManager.getInstance().getSharedDirectory();
            if (sharedFolder.exists()) {
                DebugLog.log("Found shared folder.");
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

        // Go to the project explorer.
        startExplorer();
    }

    /**
     * Called from the executor thread, so the explorer is started from that thread and the alert
     * is posted to the UI thread.
     */
    private void startExplorer() {
        // Start the explorer activity.
        DebugLog.log("Start Explorer.");

        try {
            // Free up memory.
            System.gc();

            // Preload bitmaps to catch memory issues early.
            Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.ic_movie_white_24dp);
            // Five copies of the same drawable are held at once so an OutOfMemoryError shows up
            // here rather than later. All of them are recycled straight away.
            Bitmap src1 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_movie_white_24dp);
            Bitmap src2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_movie_white_24dp);
            Bitmap src3 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_movie_white_24dp);
            Bitmap src4 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_movie_white_24dp);
            src.recycle();
            src1.recycle();
            src2.recycle();
            src3.recycle();
            src4.recycle();
        } catch (OutOfMemoryError error) {
            // Not enough memory to run this program.
            final CAAlertView alert = new CAAlertView(MainActivity.this);
            alert.setAlertType(CAAlertView.AlertViewType.CAAlertViewTypeCaution);
            alert.setMessage(Localizer.localizeMessage("There is not enough free memory to run this program. Quit one or more applications, and then try again."));
            alert.setPositiveButton(Localizer.localize("OK"), (dialog, which) -> System.exit(0));
            alert.cancelListener = dialog -> System.exit(0);
            runOnUiThread(alert::show);
            // Returns without starting the explorer; the alert's OK button ends the process.
            AnalyticsTracker.getInstance().reportError("MainActivity-158", new Exception("Not enough free memory ."));
            return;
        }

        // Free up memory.
        System.gc();

        final Intent intent = new Intent(this, CAProjectExplorerActivity.class);
        startActivity(intent);
    }

    // MARK: - Exception Handling
    public void handleUncaughtException(Throwable ex) {
        // Log the exception.
        DebugLog.logException(ex);

        // Send exception to analytics hub.
        try {
            AnalyticsTracker.getInstance().saveCrash(ex);
            AnalyticsTracker.getInstance().reportError("Unhandled Exception", ex);
            // Waits one second before returning to the chained handler, giving the reports time to
            // go out. Any failure here is swallowed so the chain still runs.
            Thread.sleep(1000);
        } catch (Exception tex) {
            // nop.
        }
    }

    // MARK: - Activity Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize app.
        super.onCreate(savedInstanceState);

        // Set the main activity to fullscreen.
        DebugLog.logf("MainActivity - onCreate - %d", System.identityHashCode(this));
        // Hides the status bar for this window before the content view is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set the content view.
        setContentView(R.layout.activity_main);

        // Translate all labels of the activity.
        Localizer.localizeViews((ViewGroup)findViewById(R.id.content));

        // Capture all unhandled exceptions.
        final Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        final Thread.UncaughtExceptionHandler defaultHandler =
                (installedHandler != null && currentHandler == installedHandler) ? previousHandler : currentHandler;
        previousHandler = defaultHandler;
        // Wraps the handler that was installed before, so that handler still runs after this one
        // logs and reports.
        installedHandler = ((thread, throwable) -> {
            handleUncaughtException(throwable);
            // Pass the exception on to the previous handler.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });
        Thread.setDefaultUncaughtExceptionHandler(installedHandler);

        // Load splash screen artwork as early as possible.
        try {
            final String assetPath = "shared/splash/splash.jpg";
            // Size hint passed to the asset loader. A null result leaves the layout's own image in
            // place.
            final SizeD viewSize = new SizeD(1920.0, 1080.0);
            Bitmap artwork = FileManager.getInstance().loadAssetBitmap(assetPath, viewSize);
            if (artwork != null) {
                ((ImageView)findViewById(R.id.imageView)).setImageBitmap(artwork);
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

        // Run the startup checks in the background.
        executor.execute(this::runStartupChecks);
    }
}
