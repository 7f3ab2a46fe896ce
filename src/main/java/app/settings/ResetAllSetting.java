/*
 * Offers one item that, once confirmed in a delete-style alert, wipes all preferences and cache
 * folders and then closes the app's activities. Nothing happens until the positive button is
 * pressed.
 */
package app.settings;

import app.core.FileManager;
import app.core.Localizer;
import app.core.PreferenceStore;
import com.welvilin.stopmotionstudio.ui.CAAlertView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.core.app.ActivityCompat;

public class ResetAllSetting extends OptionPickerView {
    public ResetAllSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {

        String description = Localizer.translate("Reset all settings to defaults.");
        String title = Localizer.translate("Reset All Settings");
        CAAlertView config = new CAAlertView(this.getContext());
        config.setMessage(description);
        config.setTitle(title);
        config.setType(CAAlertView.AlertViewType.CAAlertViewTypDelete);
        // The order matters: preferences and caches are cleared before the activities are
        // finished.
        config.setPositiveButton(Localizer.translate("Reset"), (dialog, which) -> {
            PreferenceStore.getInstance().clear();

            FileManager.getInstance().clearCacheFolders();

            // The cast needs this view's context to be an Activity; finishAffinity then finishes
            // it together with the activities below it in the same task.
            Activity activity = (Activity)getContext();
            ActivityCompat.finishAffinity(activity);
        });
        // Cancel does nothing, so all data is left as it was.
        config.setNegativeButton(Localizer.translate("Cancel"), (dialog, which) -> {

        });
        config.show();
    }

    @Override
    protected void populate() {
        SelectionItem item;

        // The item's value is never read, because onItemSelected opens the confirmation for any
        // tap.
        item = new SelectionItem(true);
        item.setTitle("Reset All Settings");
        this.items.add(item);

        this.description = "Reset all settings to defaults.";
        super.populate();
    }
}
