/*
 * Drives CaptureModeSelectionView inside a Robolectric activity. setUp shows the populated view
 * and records every item the change listener reports. Each test taps one entry of the list and
 * checks the selected mode, the reports and what appears on screen. Work the view posts to the
 * main looper runs only when the test idles the looper, so setup and every tap end with an idle.
 */
package app.capturemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Rules of the selection views, on the capture mode chooser: a tap selects and reports, a locked
 * item opens the store instead.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureModeSelectionViewTest {

    private Activity activity;
    private CaptureModeSelectionView view;
    private final List<SelectionItem> reported = new ArrayList<>();

    @Before
    public void showModes() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        view = new CaptureModeSelectionView(activity, null);
        activity.setContentView(view, new FrameLayout.LayoutParams(-1, -2));
        view.populateItems();
        view.setSelectionItemChangeListener(reported::add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int position) {
        RecyclerView list = view.findViewById(R.id.caruselView);
        // A RecyclerView creates holders only for laid-out positions, so measuring and laying it
        // out at 2000 by 300 gives the tapped position a holder; without that,
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 2000, 300);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapSelectsTheItemAndShowsItsTitle() {
        tap(0);
        // Position 0 is the photo mode, a free item, so the tap selects it and reports it once.
        assertEquals(CaptureMode.CACaptureModePhoto, view.mode);
        assertEquals(1, reported.size());
        assertEquals("Single-image capture", ((TextView) view.findViewById(R.id.titleView)).getText().toString());
    }

    @Test
    public void lockedItemOpensTheStoreAndKeepsTheFreeOne() {
        // Position 1 is a locked entry: the tap must open the store dialog instead of selecting
        // anything.
        tap(1);
        assertNull(view.mode);
        assertEquals(0, reported.size());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.vg_store_content));
    }
}
