/*
 * Drives the capture screen's onion-skin slider and its grid, echo and tone buttons. Slider
 * progress from 0 to 100 becomes a value in [0,1], or in [-1,1] while echo mode is on, and each
 * progress change runs applyOverlay. applyOverlay snaps the value to tenths and splits it into a
 * live-view alpha and a preview onion-skin alpha. The grid flag, the echo-frame count and the
 * overlay level live in PreferenceStore, and updateFromSettings pushes them back into the views.
 * setViewLive and setPreviewView must be called before the slider moves or settings are applied,
 * because those paths use both views directly.
 */
package com.welvilin.stopmotionstudio.capture;

import app.core.DebugLog;
import app.core.PreferenceStore;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.frameeditor.CAPreviewView;

public class CAOnionskinController extends FrameLayout {

	private View viewLive;
	private View viewGuides;
	private CAPreviewView previewView;

	/**
	 * Mirrors the slider's echo mode and switches getValue and setValue between the [0,1] and
	 * [-1,1] mappings.
	 */
	private boolean echoMode;
	private final VerticalSeekBar seekBar;
	private final ImageButton gridButton;
	private final ImageButton echoButton;
	private final ImageButton toneButton;
	/**
	 * Created on the first beep and released when the view leaves the window, so a later beep
	 * creates a new one.
	 */
	private ToneGenerator toneGenerator;

	// Avisa al contenedor que la opacidad del slider cambio.
	public interface OnionskinChangeListener {
		void onValueChanged(float value);
	}

	private OnionskinChangeListener changeListener;



    public CAOnionskinController(Context context, AttributeSet set) {
        super(context, set);

		LayoutInflater.from(context).inflate(R.layout.view_onionskin_controller, this);

		seekBar = (VerticalSeekBar)findViewById(R.id.slider);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each progress change is applied whatever its source, because the fromUser flag
				// is not checked.
				applyOverlay(getValue());

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});



		gridButton = (ImageButton)findViewById(R.id.grid_button);
		gridButton.setOnClickListener(v -> {
			// Flips the stored grid flag, then reads it back so the button and the guides follow
			// the stored value.
			PreferenceStore.getInstance().putBoolean("CAPTURE_GRID", !PreferenceStore.getInstance().getBoolean("CAPTURE_GRID"));
			updateGridState(PreferenceStore.getInstance().getBoolean("CAPTURE_GRID"));
		});

		toneButton = findViewById(R.id.music_button);
		toneButton.setOnClickListener(v -> {
			// Beeps only when no editor listener is set or the listener reports that editing is
			// not allowed; while editing is allowed the tap does nothing.
			if(editorListener != null ? !editorListener.isEditingAllowed() : true) {
				if(toneGenerator == null) {
					// Volume 100 is ToneGenerator's maximum.
					toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
				}
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
			}
		});

		echoButton = (ImageButton)findViewById(R.id.echo_button);
		echoButton.setOnClickListener(v -> cycleEchoFrames());

    }

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		// The tone button is left out, so it stays usable while the other controls are disabled.
		super.setEnabled(isEnabled);
		seekBar.setEnabled(isEnabled);
		gridButton.setEnabled(isEnabled);
		echoButton.setEnabled(isEnabled);
	}

	public void showOverlay() {
		// Acts only from the bottom end, so a partial overlay level that was already set is kept;
		// hideOverlay works the same way from the top end.
		if(getValue() == 0f) {
			setValue(1f);
		}
	}

	public void refreshOverlay() {
		// Re-derives the alphas from the slider only when the live view is fully opaque while the
		// slider is below 1; otherwise it leaves them.
		if(viewLive.getAlpha() == 1f && getValue() != 1f) {
			applyOverlay(getValue());
		}
	}

	public void hideOverlay() {
		if(getValue() == 1f) {
			setValue(0f);
		}
	}

	public void increaseValue() {
		float value = getValue();
		// From 0 the step is doubled, so 0 becomes 0.2: applyOverlay snaps anything below 0.2 to
		// 0, and a single 0.1 step would show no change.
		if(value == 0) {
			value += 0.1f;
		}
		value += 0.1f;
		if(value > 1f) {
			setValue(1f);
		} else {
			setValue(value);
		}
	}

	public void decreaseValue() {
		float value = getValue();
		if(value == 0) {
			value -= 0.1f;
		}
		value -= 0.1f;
		// Any result below 0 is clamped to 0, so this method never produces a negative echo value.
		if(value < 0f) {
			setValue(0f);
		} else {
			setValue(value);
		}
	}

	public void setPreviewView(CAPreviewView value) {
		previewView = value;
	}

	public void setViewGuides(View value) {
		viewGuides = value;
	}

	public void setViewLive(View value) {
		viewLive = value;
	}


	public Boolean isGridVisible() {
		return PreferenceStore.getInstance().getBoolean("CAPTURE_GRID");
	}

	public void setGridVisible(boolean show) {
		PreferenceStore.getInstance().putBoolean("CAPTURE_GRID", show);
		updateGridState(PreferenceStore.getInstance().getBoolean("CAPTURE_GRID"));
	}

	public interface EditorListener {
		boolean isEditingAllowed();
	}

	private EditorListener editorListener;

	public void setOnionskinEditorListener(EditorListener value) {
		this.editorListener = value;
	}

	private void updateGridState(boolean isActive) {
		// Without a guide view nothing changes, not even the button icon, although callers have
		// already written the preference.
		if(viewGuides==null) {
			return;
		}
		if(isActive) {
			gridButton.setImageResource(R.drawable.ic_grid_on);
			gridButton.setSelected(true);
			viewGuides.setVisibility(VISIBLE);
		} else {
			gridButton.setImageResource(R.drawable.ic_grid_off);
			gridButton.setSelected(false);
			viewGuides.setVisibility(INVISIBLE);
		}
	}

	private void cycleEchoFrames() {
		int echoFrameNumber = PreferenceStore.getInstance().getInt("onionskinNumberOfEchoFrames",0);
		// Cycles through 0, 3 and 5 and back to 0; any other stored count restarts at 3.
		switch(echoFrameNumber) {
			case 0: echoFrameNumber = 3; break;
			case 3: echoFrameNumber = 5; break;
			case 5: echoFrameNumber = 0; break;
			default:
				echoFrameNumber = 3;
		}
		PreferenceStore.getInstance().putInt("onionskinNumberOfEchoFrames", echoFrameNumber);
		updateEchoState();

        // Sale del live echo mode
		float value = getValue();
		// The onion skin at 0 shows no echo frames, so the slider moves to 0.25. In echo mode that
		// is progress 62, which reads back as 0.24 and snaps to a live alpha of 0.2.
		if(value == 0 || value == 1) {
			setValue(0.25f);
		}
	}

	private void updateEchoState() {
        int echoFrameNumber = PreferenceStore.getInstance().getInt("onionskinNumberOfEchoFrames", 0);
        switch (echoFrameNumber) {
			case 3:
				echoButton.setImageResource(R.drawable.ic_echo_3);
				break;
			case 5:
				echoButton.setImageResource(R.drawable.ic_echo_5);
				break;
			// Counts other than 3 and 5, including 0, show the single-frame icon.
			default:
				echoButton.setImageResource(R.drawable.ic_echo_1);
				break;
        }

        previewView.setOnionSkinEchoFrames(echoFrameNumber);
        // Echo mode is on only for counts above 1, which puts the slider into the signed [-1,1]
        // range.
        setEchoMode(echoFrameNumber > 1);
    }

    private void setEchoMode(boolean enable) {
        echoMode = enable;
        seekBar.setEchoMode(enable);
    }

    private void applyOverlay(double progress) {

        // Genera incrementos
        double resto = progress / 0.1f;
        long amount = Math.round(resto);
        progress = amount * 0.1f;

        if(Math.abs(progress) < 0.2f) {
            progress = 0;
        }

        DebugLog.logf("Onionskin overlay value:%f", progress);

        // Negative values come from echo mode: they hide the live view and fade the onion skin by
        // their magnitude, so -0.6 gives an onion-skin alpha of 0.6.
        if (progress < 0.0) {
            viewLive.setAlpha(0.0f);

            previewView.setAlpha(1.0f);
            previewView.setOnionSkinAlpha((float)Math.abs(progress));
        }
        // Positive values set the live view's alpha and keep the onion skin at full strength.
        if (progress > 0.0) {
            viewLive.setAlpha((float)progress);

            previewView.setAlpha(1.0f);
            previewView.setOnionSkinAlpha(1.0f);
        }
        if (progress == 0.0) {
            viewLive.setAlpha(0.0f);
            previewView.setAlpha(1.0f);
        }

        // When the value snaps to zero the preview shows no echo frames; otherwise it receives the
        // stored count.
        if (progress == 0.0 || progress == 1.0) {
            previewView.setOnionSkinEchoFrames(0);
        } else {
            int echoFrameNumber = PreferenceStore.getInstance().getInt("onionskinNumberOfEchoFrames", 0);
            previewView.setOnionSkinEchoFrames(echoFrameNumber);
        }

        if(changeListener != null) {
            // The listener receives the raw slider value, not the snapped one, for example 0.24
            // rather than 0.2.
            changeListener.onValueChanged(getValue());
        }
    }

	public void setOnionskinChangeListener(OnionskinChangeListener value) {
		changeListener = value;
	}

	// Ajusta el slider a un valor determinado [0,1]
	public void setValue(float value) {

		if(echoMode) {
			value = value / 2 + 0.5f;
		}

		// Progress is value × 100, truncated. In echo mode -1..1 is first mapped to 0..1.
		seekBar.setProgress((int)(value * 100.0));
	}

	// Devuelve el valor actual del slider [0,1]; en modo echo [-1,1]
	public float getValue() {
		// Example: progress 62 reads as 0.62, or as 0.24 in echo mode, from (0.62 - 0.5) × 2.
		float value = (float)((double)seekBar.getProgress() / 100.0);

		if(echoMode) {
			value += -0.5;
			value *= 2;
		}

		return value;
	}

	// Actualiza los valores de los controles segun las preferencias.
	public void updateFromSettings() {

		// Defaults to 1, the fully live image, when nothing is stored.
		float value = PreferenceStore.getInstance().getFloat("overlaySetting", 1);

		// Runs before setValue so the value is mapped through the current echo mode; it also uses
		// previewView, which must already be set.
		updateEchoState();

		// A stored 0 or 1 both start at 1, so the screen opens on the full live image; partial
		// levels are restored as stored.
		if(value == 0 || value == 1) {
			setValue(1);
		} else {
			setValue(value);
		}

		boolean showGrid = PreferenceStore.getInstance().getBoolean("CAPTURE_GRID");
		updateGridState(showGrid);

		// The tone button is shown only when an editor listener is registered, so
		// setOnionskinEditorListener must come before this call for the button to appear.
		toneButton.setVisibility(editorListener!=null ? VISIBLE : GONE);
	}

}
