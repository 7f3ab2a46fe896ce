/*
 * Opens the store sheet with StoreView.showStore and walks it from the buy button to closing it
 * through the navigation bar. The clock is advanced with idleFor, so the ten-second wait passes
 * without real waiting. The feature pack must still be unpurchased afterwards.
 */
package app.store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.stopmotionstudio.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The store sheet on an install without the pack and without a reachable store.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreViewTest {

    @Test
    public void unreachableStoreReportsTheFailureAndTheSheetCloses() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StoreView.showStore(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());

        // Buying with no offer loaded asks again and, after ten seconds, reports the store.
        sheet.findViewById(R.id.button_buy).performClick();
        // Eleven seconds covers the ten-second wait with a second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Any alert dialog shown after the click counts; its text is not checked.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(StoreManager.getInstance().isFeaturePackPurchased());

        // The right button of the navigation bar closes the sheet.
        ((TextView) sheet.findViewById(R.id.btnRight)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet itself is checked rather than the latest dialog, because the alert may still
        // be the latest.
        assertFalse(sheet.isShowing());
    }
}
