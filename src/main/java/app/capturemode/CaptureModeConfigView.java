/*
 * Hosts a capture-mode picker as the only tab of a configuration panel. The caller sets
 * captureMode, createTabView builds the picker once and seeds it with that value, and onConfirm
 * copies the picker's mode back into captureMode.
 */
package app.capturemode;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

/**
 * Panel with a single row whose content is a lazily built CaptureModeSelectionView; the chosen
 * mode is copied back in onConfirm.
 */
public class CaptureModeConfigView extends ConfigurationContent {

    private CaptureModeSelectionView selectionView;

    /**
     * Both input and output of the panel. It must be set before the first createTabView call to
     * preselect a mode, and it changes only on confirm.
     */
    public CaptureMode captureMode;

    public CaptureModeConfigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = Localizer.localize("Capture Mode");
    }

    @Override
    public void onConfirm() {
        super.onConfirm();
        // Requires createTabView to have run first, since selectionView is only created there.
        captureMode = selectionView.mode;
    }

    @Override
    public int getTabCount() {
        return 1;
    }

    @Override
    public int getTabIconRes(int row) {
        return R.drawable.ic_alarm_on;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-capture-mode";
    }

    @Override
    public ViewGroup createTabView(int row) {
        // The picker is built once and reused, so a choice in progress survives when the tab view
        // is requested again.
        if (selectionView == null) {
            selectionView = new CaptureModeSelectionView(getContext(), null);
            selectionView.mode = captureMode;
            selectionView.populateItems();
        }
        return selectionView;
    }

}
