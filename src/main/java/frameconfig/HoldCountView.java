/*
 * Lets the user pick a hold count from 1 to 99 for a set of frames and writes it back. setup keeps
 * only frames whose canHold is true, seeds currentValue from the first of them and builds the
 * items. applyHoldCountToFrames later writes currentValue to each kept frame. If exactly one frame
 * qualifies and it has an audio clip, audioToggle appears, and checking it sets the value to the
 * clip length in frames. audioToggle must be assigned before setup runs.
 */
package frameconfig;

import app.core.DebugLog;
import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.project.Frame;
import app.project.Project;

public class HoldCountView extends ConfigurationSliderView {
    private List frames;
    private Project frameProvider;
    /**
     * Non-null only when exactly one frame can hold, and the audio option depends on it.
     */
    Frame selectedFrame;
    public CAToggleButton audioToggle;
    // Hold count matching the audio clip length, or -1 while the audio option is off.
    int selectedHoldCount = -1;

    public HoldCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Checking syncs the value to the clip: if getLengthInFrames returns 24, currentValue and
     * selectedHoldCount become 24, item 24 is selected and the title changes, while a result of -1
     * changes nothing. Unchecking only clears the toggle and resets selectedHoldCount.
     */
    private void updateAudioToggle(boolean enabled) {
        if (enabled) {
            int holdCount = this.selectedFrame.getAudioClip().getLengthInFrames(this.frameProvider.getFrameRate());
            if (holdCount != -1) {
                this.currentValue = holdCount;
                this.selectedHoldCount = holdCount;
                setSelectedIdentifier(this.currentValue);
                this.audioToggle.setChecked(true);
                this.titleView.setText(Localizer.localize("Pause frame for audio clip length"));
                return;
            }
            return;
        }
        this.audioToggle.setChecked(false);
        this.selectedHoldCount = -1;
    }

    @Override
    protected String formatItemLabel(SelectionItem item) {
        // At -1 no identifier from 1 to 99 matches, so only the item equal to the clip length can
        // carry the audio label.
        if (this.selectedHoldCount == ((Integer) item.getIdentifier()).intValue()) {
            return Localizer.localize("Pause frame for audio clip length");
        }
        return String.format(Localizer.localize("Hold %d times"), item.getIdentifier());
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        this.currentValue = ((Integer) item.getIdentifier()).intValue();
        // A manual pick no longer follows the clip length, so the audio option is switched off.
        if (this.audioToggle.isChecked()) {
            updateAudioToggle(false);
        }
    }

    @Override
    protected boolean isLive() {
        return false;
    }

    public void onHide() {
    }

    public void applyHoldCountToFrames() {
        for (Frame frame : (List<Frame>) this.frames) {
            if (frame.canHold()) {
                frame.setHoldCount((int) this.currentValue);
            }
        }
    }

    public void setup(Project frameProvider, List frames) {
        this.frameProvider = frameProvider;
        this.frames = frames;
        ArrayList validFrames = new ArrayList();
        for (Frame frame : (List<Frame>) this.frames) {
            if (frame.canHold()) {
                validFrames.add(frame);
            }
        }
        // With several frames the first one's count is shown and selectedFrame stays null, which
        // keeps the audio toggle hidden. With none, currentValue is left unchanged.
        if (validFrames.size() == 1) {
            this.currentValue = ((Frame) validFrames.get(0)).getHoldCount();
            this.selectedFrame = (Frame) validFrames.get(0);
        } else if (validFrames.size() > 1) {
            this.currentValue = ((Frame) validFrames.get(0)).getHoldCount();
        } else {
            DebugLog.logDebug("No valid frame.");
        }
        this.frames = validFrames;
        ArrayList<SelectionItem> items = new ArrayList<>();
        for (int i = 1; i < 100; i++) {
            SelectionItem selectionItem = new SelectionItem(Integer.valueOf(i));
            // Locale.US keeps the digits the same whatever the device locale.
            selectionItem.setLabel(String.format(Locale.US, "%d", Integer.valueOf(i)));
            selectionItem.setValue(i);
            items.add(selectionItem);
        }
        setSelectionItems(items);
        setSelectedIdentifier(this.currentValue);
        Frame selected = this.selectedFrame;
        if (selected != null && selected.getAudioClip() != null) {
            this.audioToggle.setVisibility(VISIBLE);
            this.audioToggle.setText(Localizer.localize("Audio"));
            this.audioToggle.setTintColor(getResources().getColor(R.color.badge_titles));
            this.audioToggle.setChecked(false);
            this.audioToggle.setOnCheckedChangeListener((button, isChecked) -> updateAudioToggle(this.audioToggle.isChecked()));
            updateAudioToggle(false);
        }
        this.title = Localizer.localize("Hold");
    }
}
