package app.capturemode;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationPanel;

/**
 * Panel with a single row whose content is a lazily built CaptureModeSelectionView; the chosen
 * mode is copied back in bindSelection.
 */
public class CaptureModeConfigView extends ConfigurationPanel {

    private CaptureModeSelectionView selectionView;

    public CaptureMode captureMode;

    public CaptureModeConfigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = Localizer.localize("Capture Mode");
    }

    @Override
    public void bindSelection() {
        super.bindSelection();
        captureMode = selectionView.mode;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getIconResId(int row) {
        return R.drawable.ic_alarm_on;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-capture-mode";
    }

    @Override
    public ViewGroup getContentView(int row) {
        // Built once, so captureMode is copied in only on first call; later changes to the field
        // do not reach the view.
        if (selectionView == null) {
            selectionView = new CaptureModeSelectionView(getContext(), null);
            selectionView.mode = captureMode;
            selectionView.populateItems();
        }
        return selectionView;
    }

}
