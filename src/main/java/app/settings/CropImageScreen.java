/*
 * Picker whose item values are the list indexes of the titles: 0 asks, 1 crops and 2 does not
 * crop. The chosen index is stored as an int, and an unset preference means 0.
 */
package app.settings;

import app.core.PreferenceStore;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.content.Context;
import android.util.AttributeSet;

/**
 * What imports do with images of other proportions, stored as the crop option the import screen
 * reads.
 */
public class CropImageScreen extends OptionPickerView {
    public CropImageScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        PreferenceStore.getInstance().putInt(this.preferenceKey, (Integer) item.getValue());
        super.onItemSelected(item);
    }

    @Override
    protected void populate() {
        // The same options as the crop menu of the import screen.
        String[] titles = {"Ask every time", "Crop to fit project dimensions", "Do not crop"};
        // The title order is the stored encoding, so reordering the array changes the meaning of
        // values that are already saved.
        for (int i = 0; i < titles.length; i++) {
            SelectionItem item = new SelectionItem(i);
            item.setTitle(titles[i]);
            this.items.add(item);
        }
        this.preferenceKey = "isCropImagesDuringImportAskEveryTime";
        int v = PreferenceStore.getInstance().getInt(this.preferenceKey, 0);
        selectedItem = findItem(v);
        super.populate();
    }
}
