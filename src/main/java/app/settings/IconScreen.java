/*
 * Picker with a single fixed item that is always selected. There is no onItemSelected override, so
 * choosing it stores nothing.
 */
package app.settings;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.content.Context;
import android.util.AttributeSet;

/**
 * App icon. The app ships one launcher icon, so the only choice is the default one.
 */
public class IconScreen extends OptionPickerView {
    public IconScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void populate() {
        SelectionItem item = new SelectionItem("Default");
        item.setTitle("Default");
        this.items.add(item);
        selectedItem = item;
        super.populate();
    }
}
