/*
 * Picker for capture image formats. Items hold each format's int code, selecting one stores that
 * code, and populate preselects the stored code, with JPEG's code as the default.
 */
package app.settings;

import app.camera.ImageFormat;
import app.core.PreferenceStore;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Image format of captured frames, stored as the format code under "defaultImageFormat".
 */
public class ImageFormatScreen extends OptionPickerView {
    public ImageFormatScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        PreferenceStore.getInstance().putInt(this.preferenceKey, (Integer) item.getValue());
        super.onItemSelected(item);
    }

    @Override
    protected void populate() {
        // Only the formats the capture writes (CaptureView.encodeImageFile).
        for (ImageFormat format : new ImageFormat[] {ImageFormat.JPEG, ImageFormat.PNG}) {
            SelectionItem item = new SelectionItem(format.getCode());
            // The title is the enum constant name, such as "JPEG" or "PNG", not a localized
            // string.
            item.setTitle(format.name());
            this.items.add(item);
        }
        this.preferenceKey = "defaultImageFormat";
        int v = PreferenceStore.getInstance().getInt(this.preferenceKey, ImageFormat.JPEG.getCode());
        selectedItem = findItem(v);
        super.populate();
    }
}
