/*
 * Button that shows its text as set, without the default all-caps transformation, and drops to
 * half opacity while disabled.
 */
package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Custom text button.
 */
public class CATextButton extends androidx.appcompat.widget.AppCompatButton {

    public CATextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No CAPS on text.
        setTransformationMethod(null);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1 : 0.5f);
    }
}
