/*
 * Switches in-app tooltips on or off and also offers a third action item that resets them.
 * onItemSelected checks whether the tapped item is the stored reset item: if so it asks for
 * confirmation and resets tooltips through a HelpManager; otherwise it saves the boolean choice
 * and lets the superclass update. The reset item is not a selectable state and is never saved.
 */
package app.settings;

import app.core.Localizer;
import app.core.PreferenceStore;
import app.ui.dialogs.HelpManager;
import com.welvilin.stopmotionstudio.ui.CAAlertView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.content.Context;
import android.util.AttributeSet;

public class TooltipSetting extends OptionPickerView {
    /**
     * Set in populate so onItemSelected can recognise the reset entry by reference.
     */
    private SelectionItem resetTooltipsItem;

    public TooltipSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        // Compared by identity, so only the exact object built in populate triggers the reset
        // dialog, whatever its value.
        if (item == this.resetTooltipsItem) {

            String title = Localizer.translate("Reset");
            String description = Localizer.translate("Reset tooltips");
            CAAlertView config = new CAAlertView(this.getContext());
            config.setMessage(description);
            config.setTitle(title);
            config.setType(CAAlertView.AlertViewType.CAAlertViewTypDelete);
            config.setPositiveButton(Localizer.translate("Reset"), (dialog, which) -> {
                // A HelpManager is created with null arguments just to call resetTooltips; the
                // on/off preference stays unchanged.
                HelpManager helpManager = new HelpManager(getContext(), null, null);
                helpManager.resetTooltips();
            });
            config.setNegativeButton(Localizer.translate("Cancel"), (dialog, which) -> {

            });
            config.show();

        } else {

            // Only the true and false items reach this branch, so the boolean cast holds.
            PreferenceStore.getInstance().putBoolean(this.preferenceKey, (boolean) item.getValue());
            super.onItemSelected(item);
        }
    }

    @Override
    protected void populate() {
        SelectionItem item;

        item = new SelectionItem(true);
        item.setTitle("Show tooltips");
        this.items.add(item);

        item = new SelectionItem(false);
        item.setTitle("No tooltips");
        this.items.add(item);

        // A string value keeps this item from matching the boolean lookup below, so it is never
        // preselected.
        item = new SelectionItem("Reset");
        item.setTitle("Reset tooltips");
        this.items.add(item);
        this.resetTooltipsItem = item;

        this.preferenceKey = "isHelpManagerEnabled";
        boolean v = PreferenceStore.getInstance().getBoolean(this.preferenceKey, true);
        selectedItem = findItem(v);

        this.description = "Show toolstips inside the app.";
        super.populate();
    }
}
