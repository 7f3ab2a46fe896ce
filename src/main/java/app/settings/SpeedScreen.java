/*
 * Picker of fixed frame rates. Each item's value is the int rate, selecting one stores it, and
 * populate preselects the stored rate, or 12 when unset.
 */
package app.settings;

import app.core.PreferenceStore;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Frame rate of new projects, stored under "defaultProjectFrameRate".
 */
public class SpeedScreen extends OptionPickerView {
    public SpeedScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        PreferenceStore.getInstance().putInt(this.preferenceKey, (Integer) item.getValue());
        super.onItemSelected(item);
    }

    @Override
    protected void populate() {
        // The values are frames per second and are stored as they are; their order is the order
        // shown.
        int[] rates = {5, 10, 12, 15, 24, 25, 30};
        for (int rate : rates) {
            SelectionItem item = new SelectionItem(rate);
            item.setTitle(rate + " fps");
            this.items.add(item);
        }
        this.preferenceKey = "defaultProjectFrameRate";
        int v = PreferenceStore.getInstance().getInt(this.preferenceKey, 12);
        selectedItem = findItem(v);
        super.populate();
    }
}
