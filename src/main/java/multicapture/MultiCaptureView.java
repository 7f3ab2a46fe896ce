package multicapture;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Configuration panel with a single count picker. count holds how many frames each capture
 * makes (the hold of the captured frame).
 */
public class MultiCaptureView extends ConfigurationContent {

    public int count;
    private CountPicker picker;

    public MultiCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = Localizer.localize("Multiple Capture");
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-MultiCapture";
    }

    @Override
    public int getTabCount() {
        return 1;
    }

    @Override
    public int getTabIconRes(int column) {
        return R.drawable.ic_config_mode;
    }

    @Override
    public void onConfirm() {
        super.onConfirm();
        this.count = (int) picker.currentValue;
    }

    @Override
    public ViewGroup createTabView(int column) {
        // The picker is built once and starts at the current count.
        if (picker == null) {
            picker = new CountPicker(getContext(), null);
            picker.currentValue = count;
            picker.setSelectedIdentifier(count);
        }
        return picker;
    }

    /**
     * Counts 1 to 99.
     */
    static class CountPicker extends ConfigurationSliderView {

        CountPicker(Context context, AttributeSet attrs) {
            super(context, attrs);
            ArrayList<SelectionItem> items = new ArrayList<>();
            for (int i = 1; i < 100; i++) {
                SelectionItem item = new SelectionItem(i);
                item.setLabel(String.format(Locale.US, "%d", i));
                items.add(item);
            }
            setSelectionItems(items);
        }

        @Override
        protected boolean isLive() {
            return false;
        }

        @Override
        protected String formatItemLabel(SelectionItem item) {
            return "";
        }

        @Override
        protected void onItemSelected(SelectionItem selectionItem) {
            currentValue = (int) selectionItem.getValue();
        }
    }
}
