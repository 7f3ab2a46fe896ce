/*
 * Single-tab configuration panel whose slider picks a count from 1 to 99. count is public: a
 * caller sets it before the tab is first built, since the slider copies it only once, and reads it
 * after onConfirm, which copies the slider's value back. Only onConfirm writes count here, so
 * closing without confirming leaves it unchanged.
 */
package multicapture;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;

/**
 * Configuration panel with a single count picker. count holds how many frames each capture
 * makes (the hold of the captured frame).
 */
public class MultiCaptureView extends ConfigurationContent {

    public int count;
    private ConfigurationSliderView picker;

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
        // There is only one tab, so the column is ignored.
        return R.drawable.ic_config_mode;
    }

    @Override
    public void onConfirm() {
        super.onConfirm();
        // The cast truncates any fractional slider value, e.g. 3.7 gives 3.
        this.count = (int) picker.currentValue;
    }

    @Override
    public ViewGroup createTabView(int column) {
        // The picker is built once, counts 1 to 99 and starts at the current count.
        if (picker == null) {
            picker = new ConfigurationSliderView(getContext(), null);
            picker.minValue = 1;
            picker.maxValue = 99;
            picker.step = 1;
            // A count left at its default of 0 lies below minValue 1.
            picker.currentValue = count;
            // Items are rebuilt after all bounds are set, so they reflect the 1–99 range.
            picker.rebuildItems();
        }
        return picker;
    }
}
