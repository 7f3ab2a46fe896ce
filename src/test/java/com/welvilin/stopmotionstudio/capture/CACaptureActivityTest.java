package com.welvilin.stopmotionstudio.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.R;

import java.util.concurrent.TimeUnit;

import timer.TimerPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.camera.CaptureSourceManager;
import app.camera.CaptureSourceView;
import app.camera.legacy.StandInCamera;
import app.core.ContextHolder;
import app.core.FileManager;
import app.core.PreferenceStore;
import app.core.SessionStore;
import app.project.Project;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CACaptureActivityTest {

    @Test
    public void enterShootsAFrameIntoTheSessionProjectAndBackReturns21721() throws Exception {
        Project project = startProject();
        // The frame count is taken before the screen opens, and the screen is not expected to add
        // a frame by itself.
        int before = project.getFrames().getFrames().size();
        CACaptureActivity activity = startCaptureScreen();

        // A full key press, down then up, is sent, as a keyboard would send it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Idling the main looper lets the work posted by the capture finish before the frames are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, project.getFrames().getFrames().size());

        activity.findViewById(R.id.cacapture_back).performClick();
        assertTrue(activity.isFinishing());
        // Back finishes the screen with result code 21721, the value the caller is expected to
        // check.
        assertEquals(21721, shadowOf(activity).getResultCode());
    }

    @Test
    public void timerTakesThePictureOnceItsDelayHasRunOut() throws Exception {
        Project project = startProject();
        CACaptureActivity activity = startCaptureScreen();
        int before = project.getFrames().getFrames().size();

        // The timer button opens the configuration panel that holds the TimerPicker.
        activity.findViewById(R.id.cacaptureactivity_timerbutton).performClick();
        ViewGroup timerPanel = activity.findViewById(R.id.cacaptureview_configurationview);
        // Value 3 acts as a three-second delay: no frame exists after 2 s of looper time, and one
        // exists after 4 s.
        find(timerPanel, TimerPicker.class).selectValue(3);
        timerPanel.findViewById(R.id.cacvh_done).performClick();
        // idleFor advances the main looper's clock, so the timer's delayed posts run without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(before, project.getFrames().getFrames().size());

        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(before + 1, project.getFrames().getFrames().size());
    }

    @Test
    public void cameraSourcePopupOpensWithTheSources() throws Exception {
        startProject();
        CACaptureActivity activity = startCaptureScreen();

        ViewGroup settings = activity.findViewById(R.id.cacaptureview_camerasettingsview);
        // The camera settings panel and its source view are expected to be visible straight after
        // the screen opens.
        assertEquals(View.VISIBLE, settings.getVisibility());
        CaptureSourceView sources = find(settings, CaptureSourceView.class);
        assertEquals(View.VISIBLE, sources.getVisibility());
        RecyclerView list = find(sources, RecyclerView.class);
        // The list shows one row for each source the source manager knows.
        assertEquals(CaptureSourceManager.getInstance().getSources().size(), list.getAdapter().getItemCount());
    }

    private Project startProject() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ContextHolder, FileManager and PreferenceStore are set up before any preference is
        // written, because the puts below go through the store.
        ContextHolder.getInstance().setContext(app);
        FileManager.getInstance().init(app);
        PreferenceStore.getInstance().init(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PreferenceStore.getInstance().putBoolean("isCameraLegacyModeEnabled", true);
        PreferenceStore.getInstance().putString("LAST_USED_CAPTURESOURCE_ID", "6d7184db-ea4e-49fe-80c5-1f59cadefdc1");
        Bitmap scene = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.GREEN);
        StandInCamera.install(app, scene);
        // The project is created on disk and stored under CAProject, the key the capture screen
        // reads its project from.
        Project project = new Project(Project.generateFolderPath("Stand-alone"));
        project.create();
        SessionStore.getInstance().put("CAProject", project);
        return project;
    }

    private CACaptureActivity startCaptureScreen() throws Exception {
        CACaptureActivity activity = Robolectric.buildActivity(CACaptureActivity.class).setup().get();
        CACaptureView captureView = activity.findViewById(R.id.cacapture_captureview);
        // shutdown followed by awaitTermination waits up to 10 s for the camera opening queued on
        // the executor. The idle after it runs the main-thread callbacks that opening posted.
        captureView.executor.shutdown();
        captureView.executor.awaitTermination(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Depth-first search for the first view of the given type, the root included. It returns null
     * when no view in the tree matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
