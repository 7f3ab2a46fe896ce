/*
 * Combines an inflated button and a circular progress ring into one capture control. Taps and long
 * presses go to a single CaptureButtonListener, but only while the button is enabled. Selecting
 * the control swaps the button background, and deselecting it also refills the ring to 100.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CircleProgressBar;

// Capture button used to start capturing images (photos).
public class CACaptureButton extends FrameLayout  {

    private final Button button;
    private final CircleProgressBar progressBar;
    /**
     * Set through setOnCaptureButtonListener; while it is null, taps and long presses are ignored.
     */
    private CaptureButtonListener listener;

    public CACaptureButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_button_capture, this);

        // Create the ui components.
        button = (Button)findViewById(R.id.capturebutton);
        button.setOnClickListener(view -> {
            if (listener != null && button.isEnabled()) {
                listener.onClick();
            }
        });
        button.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null && button.isEnabled()) {
                    listener.onLongPress();
                }
                // Returning true consumes the long press, so Android does not also deliver a click
                // when the finger lifts.
                return true;
            }
        });

        progressBar = (CircleProgressBar)findViewById(R.id.circularprogressbar);
        // The ring starts full, the same state that setSelected(false) restores.
        progressBar.setProgress(100.0f);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner button is disabled, not this frame; both touch handlers check that same
        // flag before calling the listener.
        button.setEnabled(enabled);
    }

    @Override
    public void setSelected(boolean value) {
        if (value) {
            button.setBackgroundResource(R.drawable.bt_capture_for);
        } else {
            button.setBackgroundResource(R.drawable.bt_capture_back);
            progressBar.setProgress(100.0f);
        }
    }

    public void setOnCaptureButtonListener(final CaptureButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Takes a fraction and scales it to a truncated percent, so 0.425 becomes 42. Posting to the
     * progress bar applies the value on the UI thread even when this is called from another
     * thread.
     */
    public void setProgress(final double progress) {
        // Set the progress of the filming progress bar.
        final int iprogress = (int)(progress * 100);
        progressBar.post(() -> progressBar.setProgress(iprogress));
    }

    public interface CaptureButtonListener {
        public void onLongPress();
        public void onClick();
    }
}
