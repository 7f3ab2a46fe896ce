/*
 * Tests the app's launch path. One test drives AppStart through two screens and expects the second
 * to be the project explorer. The other points the file manager at a library root that cannot be
 * created and expects MainActivity to show a storage-space alert instead of starting another
 * screen.
 */
package com.welvilin.stopmotionstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.widget.TextView;

import app.core.FileManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchReachesTheExplorer() throws Exception {
        // launch(2) hands back the activities it showed, in order, and the test reads the second
        // entry, so the list must hold at least two.
        List<Activity> shown = AppStart.launch(2);
        assertEquals("com.welvilin.stopmotionstudio.projectexplorer.CAProjectExplorerActivity", shown.get(1).getClass().getName());
    }

    @Test
    public void startRefusesBelowTheStorageLimit() throws Exception {
        // A library root that cannot exist (its parent is a plain file) has no usable space.
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plain");
        // Creating a plain file with this name means no directory can later be made under it.
        file.createNewFile();
        // Only getExternalFilesDir is overridden, so everything else the file manager asks of the
        // context still goes to the real application.
        FileManager.getInstance().init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getExternalFilesDir(String type) {
                return new File(file, "files");
            }
        });
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The alert may appear only after background work, so the main looper is run in 100 ms
        // steps, at most 50 times (5 s), until a dialog exists.
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("storage space"));
        // No started activity shows that the start was refused rather than passed on to the next
        // screen.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
