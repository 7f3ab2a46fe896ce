/*
 * A view that consumes every touch, so nothing beneath it reacts.
 */
package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent view that swallows every touch, laid over the activity while a dialog is shown.
 */
public class CANotTapZoneView extends View {

    public CANotTapZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims the whole gesture, so its later events also stop here.
        return true;
    }
}
