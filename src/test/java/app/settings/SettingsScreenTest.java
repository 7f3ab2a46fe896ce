/*
 * Drives the settings dialog the way a user would, then checks each choice where the app reads it.
 * openSettings shows a WideScreenController holding a fresh SettingsScreen and drains the main
 * looper, so every test starts on the row grids. openRow finds a row by its label across every
 * GridView, clicks it and takes the newest child of the popup content as the pushed screen. choose
 * then clicks an option by its title. Each test reads the result back from PreferenceStore,
 * HelpManager, Project or the started intents, and idles the main looper after every tap so that
 * posted work has run before anything is checked.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.PreferenceStore;
import app.store.StoreView;
import app.ui.dialogs.HelpManager;
import app.ui.dialogs.WideScreenController;

import com.welvilin.stopmotionstudio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each row group of the settings dialog: the row opens its screen, the screen stores the choice
 * and the code that uses the setting reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private Activity activity;
    private SettingsScreen settings;
    /**
     * This is the dialog that hosts settings; openRow reads each pushed screen from its
     * popupContent container.
     */
    private WideScreenController dialog;

    @Before
    public void openSettings() {
        // setup() takes the activity through create, start and resume, so the dialog can attach to
        // a live window.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        settings = new SettingsScreen(activity, null);
        dialog = new WideScreenController(activity, null, settings);
        dialog.show();
        // Runs the layout and any work that show() posted before a test looks for rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the settings row with that name and returns the screen it pushed. */
    private OptionPickerView openRow(String name) {
        // Every grid is searched because rows may sit in separate grids. A label that appears in
        // more than one grid would be clicked in each of them.
        for (GridView grid : grids(settings)) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // getView with a null convertView builds a fresh cell each time, so the click goes
                // to a cell the adapter has just bound, not to the one on screen.
                View cell = grid.getAdapter().getView(i, null, grid);
                if (name.equals(((TextView) cell.findViewById(R.id.itemtextview)).getText().toString()))
                    cell.performClick();
            }
        }
        // Drains the main looper so that a screen pushed by the click is attached before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = dialog.findViewById(R.id.popupContent);
        // The pushed screen is taken to be the last child. If no row matched, this returns
        // whatever child was already last, and the cast fails if that child is not an
        // OptionPickerView.
        return (OptionPickerView) content.getChildAt(content.getChildCount() - 1);
    }

    /** Taps the option with that title on a settings screen. */
    private void choose(OptionPickerView screen, String title) {
        GridView grid = screen.findViewById(R.id.optionGridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (title.equals(((TextView) cell.findViewById(R.id.optionTitleText)).getText().toString()))
                grid.performItemClick(cell, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects every GridView under view, depth-first in child order. A GridView's own children
     * are not searched, so a grid nested inside another grid is not found.
     */
    private static java.util.List<GridView> grids(View view) {
        java.util.List<GridView> found = new java.util.ArrayList<>();
        if (view instanceof GridView)
            found.add((GridView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(grids(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    @Test
    public void generalTooltipsRowTurnsTheHelpOff() {
        OptionPickerView screen = openRow("Tooltips");
        assertTrue(screen instanceof TooltipSetting);
        choose(screen, "No tooltips");
        // A new HelpManager is built so that the value comes back from storage rather than from
        // the screen's own state.
        assertFalse(new HelpManager(activity, null, null).shouldShowHelp());
    }

    @Test
    public void storedChoiceIsCheckedByItsValueWhenTheScreenOpens() {
        // The options carry only identifiers; their value falls back to the identifier.
        PreferenceStore.getInstance().putBoolean("isHelpManagerEnabled", false);
        OptionPickerView screen = openRow("Tooltips");
        GridView grid = screen.findViewById(R.id.optionGridView);
        // Position 1 is taken to be the "No tooltips" option. Its cell is built now, so the check
        // mark reflects what the adapter selected when the screen opened.
        View noTooltips = grid.getAdapter().getView(1, null, grid);
        assertEquals(View.VISIBLE, noTooltips.findViewById(R.id.optionCheckedImageView).getVisibility());
    }

    @Test
    public void generalPreviewRowKeepsPaidQualityForThePack() {
        choose(openRow("Preview"), "High");
        // On an unpaid install the "High" choice is expected to be refused. The stored quality
        // stays at the default 0, and the latest dialog is the store sheet, identified by its
        // vg_store_content view.
        assertEquals(0, PreferenceStore.getInstance().getInt("previewQuality", 0));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.vg_store_content) != null);
    }

    @Test
    public void cameraRowSelectsTheImageFormatOfCaptures() {
        choose(openRow("Image Format"), "PNG");
        // The value stored is the format's code, not its position or its title.
        assertEquals(app.camera.ImageFormat.PNG.getCode(), PreferenceStore.getInstance().getInt("defaultImageFormat", 0));
    }

    @Test
    public void imageFormatRowOffersTheFormatsCaptureWrites() {
        GridView grid = openRow("Image Format").findViewById(R.id.optionGridView);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.optionTitleText)).getText().toString());
        // Titles are read in adapter order, so this checks both which formats are offered and
        // their order.
        assertEquals(java.util.Arrays.asList("JPEG", "PNG"), titles);
    }

    @Test
    public void appearanceBackgroundRowColoursThePreview() {
        choose(openRow("Background"), "White");
        // The editor reads this key, with this default, when it opens.
        assertEquals("#FFFFFF", PreferenceStore.getInstance().getString("previewBackgroundColor", "#000000"));
    }

    @Test
    public void purchaseRowOpensThePurchaseHelpOnAnUnpaidInstall() {
        choose(openRow("Purchase"), "Restore purchase");
        Intent web = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity also removes the intent from the queue. Only the suffix of the
        // url extra is checked.
        assertTrue(web.getStringExtra("url").endsWith("15"));
    }

    @Test
    public void preferencesNameRowNamesNewProjects() {
        OptionPickerView screen = openRow("Name");
        // findFirst returns the first EditText in depth-first order, so the name field must be the
        // first one on the screen.
        android.widget.EditText field = (android.widget.EditText) findFirst(screen, android.widget.EditText.class);
        // No confirm step follows, so the name must be stored as the text changes.
        field.setText("Clay Dragon");
        // The folder path of a new project is expected to be built from the stored name.
        assertTrue(app.project.Project.generateFolderPath(null).contains("Clay Dragon"));
    }

    @Test
    public void preferencesSpeedRowSetsTheFrameRateOfNewProjects() throws Exception {
        choose(openRow("Speed"), "24 fps");
        app.project.Project project = new app.project.Project(null);
        project.create();
        // A project created after the choice takes its frame rate from the stored setting, not
        // from a value passed in.
        assertEquals(24, project.getFrameRate());
    }

    @Test
    public void resetRowClearsEverySettingAfterConfirmation() {
        // Seeds a non-default value so the reset has something to clear.
        PreferenceStore.getInstance().putInt("previewQuality", 2);
        choose(openRow("Reset"), "Reset All Settings");
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Nothing is cleared until the confirmation's positive button is pressed.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PreferenceStore.getInstance().getInt("previewQuality", 0));
        // After a reset the activity is expected to finish.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShareRowSendsTheLink() {
        GridView grid = openRow("Share").findViewById(R.id.optionGridView);
        // The first option is clicked by position, not by title.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser, which wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }

    /**
     * Checks each view before its children, depth-first, and returns the first instance of type,
     * or null when nothing in the tree matches.
     */
    private static View findFirst(View view, Class<?> type) {
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
