/*
 * Settings picker with two boolean items. populate builds the items, sets the key, selects the
 * item that matches the stored value and then hands over to OptionPickerView.populate.
 * onItemSelected stores the chosen value before passing the item on.
 */
package app.settings;

import app.core.PreferenceStore;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Enabled/disabled picker stored as a boolean under "isFullScreenAutoPlaybackEnabled".
 */
public class AutoPlayScreen extends OptionPickerView {
    public AutoPlayScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        // The cast holds because populate only adds items whose values are true and false.
        PreferenceStore.getInstance().putBoolean(this.preferenceKey, (boolean) item.getValue());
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

        // The key is set before the read below and before super.populate runs, since both need it.
        this.preferenceKey = "isFullScreenAutoPlaybackEnabled";
        // An unset preference counts as enabled, as in the editor.
        boolean v = PreferenceStore.getInstance().getBoolean(this.preferenceKey, true);
        selectedItem = findItem(v);

        this.description = "Start playback when the movie is shown full screen.";
        super.populate();
    }
}
