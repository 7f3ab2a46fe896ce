/*
 * Checks with Robolectric that each debug button starts the screen that belongs to it. One
 * activity is built, and two parallel arrays pair each button id with the activity class that its
 * click must launch.
 */
package com.welvilin.stopmotionstudio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.welvilin.stopmotionstudio.capture.CACaptureActivity;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.projectexplorer.CAProjectExplorerActivity;
import com.welvilin.stopmotionstudio.projectexplorer.CAWelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Test
    public void eachButtonStartsItsScreen() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // The two arrays are read by the same index, so their order must match: a button added
        // here needs its screen at the same position in the second array.
        int[] buttons = {R.id.debug_capture, R.id.debug_frameeditor, R.id.debug_projectexplorer, R.id.debug_welcome};
        Class<?>[] screens = {CACaptureActivity.class, CAFrameEditorActivity.class, CAProjectExplorerActivity.class, CAWelcomeActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the intent off the shadow's queue, so each pass of the
            // loop sees only the start caused by its own click.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
