/*
 * Inflates the capture controls layout into itself and adds no behavior of its own; its child
 * views all come from that layout resource.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.R;

// View for camera capture controls.
public class CACaptureControls extends RelativeLayout{

    public CACaptureControls(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_capture_controls, this);
    }
}
