/*
 * Toggles the shutter sound with two boolean items. populate reads the stored flag, defaulting to
 * enabled, and preselects the matching item; a selection saves the boolean and then lets the
 * superclass update.
 */
package app.settings;

import app.core.PreferenceStore;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.content.Context;
import android.util.AttributeSet;

public class ShutterSoundSetting extends OptionPickerView {
    public ShutterSoundSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        // The boolean cast holds because populate only adds items valued true and false.
        PreferenceStore.getInstance().putBoolean(this.preferenceKey, (boolean)item.getValue());
        super.onItemSelected(item);
    }

    @Override
    protected void populate() {
        SelectionItem item;

        item = new SelectionItem(true);
        item.setTitle("Enabled");
        this.items.add(item);

        item = new SelectionItem(false);
        item.setTitle("Disabled");
        this.items.add(item);

        this.preferenceKey = "isShutterSoundEnabled";
        boolean v = PreferenceStore.getInstance().getBoolean(this.preferenceKey, true);
        selectedItem = findItem(v);

        this.buttonText = "Learn more about shutter sound options.";
        // Sent on along with buttonText; the remote shutter screen uses 59.
        this.requestCode = 58;
        super.populate();
    }
}
