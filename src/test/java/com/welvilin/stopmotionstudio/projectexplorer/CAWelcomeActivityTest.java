/*
 * Walks the first-launch flow. The explorer's first start must launch the welcome screen, which is
 * built from that same intent and polled until its continue button enables, by which time a
 * welcome project must exist in the projects folder. Clicking continue finishes the welcome
 * screen, and a second explorer start must launch nothing.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import app.project.ProjectStore;
import com.welvilin.stopmotionstudio.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CAWelcomeActivityTest {

    @Test
    public void firstStartWelcomesOnceWithTheSampleProject() throws Exception {
        CAProjectExplorerActivity explorer = Robolectric.buildActivity(CAProjectExplorerActivity.class).setup().get();
        Intent intent = Shadows.shadowOf(explorer).getNextStartedActivity();
        assertEquals(CAWelcomeActivity.class.getName(), intent.getComponent().getClassName());

        CAWelcomeActivity welcome = Robolectric.buildActivity(CAWelcomeActivity.class, intent).setup().get();
        Button next = welcome.findViewById(R.id.continueButton);
        for (int i = 0; i < 50 && !next.isEnabled(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(new File(ProjectStore.getInstance().getProjectsPath(), "welcome.stopmotion/project.plist").isFile());
        next.performClick();
        assertTrue(welcome.isFinishing());

        // Null shows the explorer no longer asks for the welcome once it has been completed.
        CAProjectExplorerActivity again = Robolectric.buildActivity(CAProjectExplorerActivity.class).setup().get();
        assertNull(Shadows.shadowOf(again).getNextStartedActivity());
    }
}
