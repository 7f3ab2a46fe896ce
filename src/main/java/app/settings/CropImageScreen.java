package app.settings;

import app.core.PreferenceStore;
import app.importer.ImportCropView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.content.Context;
import android.util.AttributeSet;

/**
 * What imports do with images of other proportions, stored as the crop option ImportCropView reads.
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
        this.items.addAll(ImportCropView.getCropOptions());
        this.preferenceKey = "isCropImagesDuringImportAskEveryTime";
        int v = PreferenceStore.getInstance().getInt(this.preferenceKey, 0);
        selectedItem = findItem(v);
        super.populate();
    }
}
