package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class CAToggleButton extends ToggleButton {

    private int tintColor = Color.WHITE;
    public boolean tintAlways = true;

    public CAToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No CAPS on text.
        setTransformationMethod(null);
        // Apply the colors now that the fields hold their initial values.
        setChecked(isChecked());
    }
    
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // With tintAlways off, the checked look is shown whatever the state.
        if (!tintAlways) {
            // Make the button not tinted always.
            setBackgroundColor(tintColor);
            setTextColor(Color.BLACK);
            return;
        }

        if (checked) {
            // Make the button tinted on selected.
            setBackgroundColor(tintColor);
            setTextColor(Color.BLACK);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
            setTextColor(tintColor);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setAlpha(1f);
        } else {
            setAlpha(0.5f);
        }
    }

    /**
     * Giving the on and off text the same value keeps the label from changing when the button
     * toggles.
     */
    public void setText(String text) {
    // Set text.
        super.setTextOn(text);
        super.setTextOff(text);
        super.setText(text);
    }

    public void setTintColor(int tintColor) {
        // Set the color and update the button state.
        this.tintColor = tintColor;
        // The colors are reapplied for the current state without toggling it.
        setChecked(isChecked());
    }
}
