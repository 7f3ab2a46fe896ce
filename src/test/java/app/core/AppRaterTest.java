/*
 * Checks when AppRater shows its rating prompt and what the prompt's positive button does, under
 * Robolectric. After ten significant events, the prompt must stay hidden through the first nine
 * launch calls and appear on the tenth. Clicking the positive button must start a view intent for
 * the app's store page and record the click in the app-rater preferences.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    @Test
    public void promptComesAfterEnoughLaunchesAndEventsAndRateOpensTheStorePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Opened in private mode; this is the preferences file in which the test expects AppRater
        // to record the click.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".appirater", 0);
        // The first launch of a version starts the counts afresh.
        AppRater.showRatingPromptIfNeeded(activity);
        for (int i = 0; i < 10; i++) {
            AppRater.logSignificantEvent(activity);
        }
        for (int i = 0; i < 8; i++) {
            AppRater.showRatingPromptIfNeeded(activity);
        }
        // Idling runs any work posted to the main looper before the dialog check, so a prompt that
        // is posted rather than shown at once is still seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AppRater.showRatingPromptIfNeeded(activity);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=" + activity.getPackageName()));
        assertTrue(prefs.getBoolean("rateclicked", false));
    }
}
