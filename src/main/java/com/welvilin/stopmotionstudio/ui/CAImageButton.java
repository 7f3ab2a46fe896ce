/*
 * Image button that dims itself to half opacity while disabled and returns to full opacity when
 * enabled again.
 */
package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Custom image button.
 */
public class CAImageButton extends ImageButton {
    private Drawable cachedDrawable;

    public CAImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (cachedDrawable != null) {
            cachedDrawable = getDrawable();
        }
        // The alpha is set after super.setEnabled, so the enabled state and the look change in the
        // same call.
        setAlpha(enabled ? 1 : 0.5f);
    }

}
