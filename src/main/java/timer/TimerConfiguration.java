/*
 * Configuration panel with a single tab for picking a timer delay in seconds. The public seconds
 * field seeds the picker when its view is first built and receives the picked value on confirm.
 * The picker is created lazily and then kept, so later tab requests return the same view with the
 * user's selection intact.
 */
package timer;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

public class TimerConfiguration extends ConfigurationContent {

    public int seconds;
    private TimerPicker picker;

    public TimerConfiguration(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = Localizer.localize("Timer");
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Timer";
    }

    @Override
    public int getTabCount() {
        return 1;
    }

    @Override
    public int getTabIconRes(int column) {
        // The column argument is ignored because there is only one tab.
        return R.drawable.ic_timer_config;
    }

    @Override
    public void onConfirm() {
        super.onConfirm();

        // This needs createTabView to have run first, since the picker only exists from
        // then on.
        this.seconds = (int) picker.currentValue;
    }

    @Override
    public ViewGroup createTabView(int column) {
        // Only the first call builds the picker and seeds it from seconds, so changes to seconds
        // made afterward do not reach it.
        if (picker == null) {
            picker = new TimerPicker(getContext(), null);
            picker.selectValue(seconds);
        }

        return picker;
    }
}
