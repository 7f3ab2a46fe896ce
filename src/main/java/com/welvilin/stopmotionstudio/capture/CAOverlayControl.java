/*
 * A VerticalSeekBar is wrapped as an overlay slider, and its integer progress is turned into a
 * float overlay value that is reported to an optional listener on each progress change. In normal
 * mode the value is progress / 100. In echo mode that value is rescaled from 0..1 to -1..1, and
 * setOverlayValue applies the inverse before setting the progress.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.welvilin.stopmotionstudio.R;

public class CAOverlayControl extends FrameLayout {
    /**
     * Listener.
     */
    public interface OverlayChangedListener {
        /**
         * Overlay value was changed.
         */
        void onOverlayChanged(float overlayValue);
    }

    private VerticalSeekBar seekBar;
    private OverlayChangedListener overlayListener;
    boolean echoMode;

    public CAOverlayControl(Context context, AttributeSet attr) {
        super(context, attr);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.caoverlaycontrol, this);
        this.seekBar = (VerticalSeekBar) this.findViewById(R.id.caoverlaycontrol_seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                if (overlayListener != null) {
                    // This fires for any progress change, including ones made through
                    // setOverlayValue, because the fromUser flag is not checked.
                    overlayListener.onOverlayChanged(getOverlayValue());
                }
            }
        });
    }

    /**
     * Get the overlay value.
     *
     * @return The overlay value.
     */
    public float getOverlayValue() {
        float result = (float) (seekBar.getProgress() / 100.0);
        if (this.echoMode) {
            // Example: progress 75 gives 0.75, which echo mode turns into (0.75 - 0.5) * 2 = 0.5;
            // progress 50 gives 0.
            return (result - 0.5f) * 2.0f;
        } else {
            return result;
        }
    }

    public void setEchoMode(boolean echoMode) {
        // Only the mapping changes; the current progress is kept, so the value read afterwards is
        // the same progress under the other mapping.
        this.echoMode = echoMode;
        this.seekBar.setEchoMode(echoMode);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    /**
     * Set a listener for overlay changes.
     */
    public void setOnOverlayChangedListener(OverlayChangedListener listener) {
        this.overlayListener = listener;
    }

    /**
     * Set the overlay value.
     */
    public void setOverlayValue(float overlay) {
        if (this.echoMode) {
            // This is the inverse of getOverlayValue: 0.5 becomes 0.5 / 2 + 0.5 = 0.75, which
            // gives progress 75. The int cast truncates, so 0.756 also lands on 75.
            overlay = overlay / 2.0f + 0.5f;
        }
        seekBar.setProgress((int) (overlay * 100.0));
    }
}
