/*
 * Picker for three colour strings. Each item's value is the "#RRGGBB" string and its title is the
 * colour name. Choosing an item stores the string, and populate preselects the item whose value
 * equals the stored string, with black as the default.
 */
package app.settings;

import app.core.PreferenceStore;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Background colour of the editor's preview, stored as "#rrggbb" under "previewBackgroundColor".
 */
public class BackgroundScreen extends OptionPickerView {
    public BackgroundScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        PreferenceStore.getInstance().putString(this.preferenceKey, (String) item.getValue());
        super.onItemSelected(item);
    }

    @Override
    protected void populate() {
        String[][] colors = {{"#000000", "Black"}, {"#808080", "Gray"}, {"#FFFFFF", "White"}};
        for (String[] color : colors) {
            SelectionItem item = new SelectionItem(color[0]);
            item.setTitle(color[1]);
            this.items.add(item);
        }
        this.preferenceKey = "previewBackgroundColor";
        String v = PreferenceStore.getInstance().getString(this.preferenceKey, "#000000");
        for (SelectionItem item : this.items) {
            // The match is exact string equality, so a stored value that differs only in letter
            // case, such as "#ffffff", selects no item here.
            if (item.getValue().equals(v))
                selectedItem = item;
        }
        super.populate();
    }
}
