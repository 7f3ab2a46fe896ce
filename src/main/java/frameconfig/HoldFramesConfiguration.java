/*
 * Hosts a single-tab panel for setting the hold count of a set of frames. createTabView builds one
 * HoldCountView on its first call, hands it toggleTwo as its audio toggle and runs its setup.
 * onConfirm writes the chosen count to the frames, and onDismiss forwards to the view's onHide.
 * Both callbacks use holdCountView, so createTabView must run before either of them.
 */
package frameconfig;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.List;

import app.project.Project;

public class HoldFramesConfiguration extends ConfigurationContent {
    private HoldCountView holdCountView;
    private final Project frameProvider;
    private final List frames;

    public HoldFramesConfiguration(Context context, AttributeSet attrs, List frames, Project frameProvider) {
        super(context, attrs);
        this.frames = frames;
        this.frameProvider = frameProvider;
        this.title = Localizer.localizeTitle("Hold");
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        this.holdCountView.onHide();
    }

    @Override
    public void onConfirm() {
        super.onConfirm();
        this.holdCountView.applyHoldCountToFrames();
    }

    @Override
    public int getTabCount() {
        return 1;
    }

    @Override
    public int getTabIconRes(int width) {
        return R.drawable.ic_hold;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-HoldFrames";
    }

    @Override
    public ViewGroup createTabView(int width) {
        // The view is built once, and later calls return the same instance so its state is kept.
        if (this.holdCountView == null) {
            HoldCountView holdCountView = new HoldCountView(getContext(), null);
            this.holdCountView = holdCountView;
            // Assigned before setup, because setup reads audioToggle.
            holdCountView.audioToggle = this.toggleTwo;
            holdCountView.setup(this.frameProvider, this.frames);
        }
        return this.holdCountView;
    }
}
