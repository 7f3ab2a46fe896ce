/*
 * Inflates its own layout into itself and, once attached to a window, starts the inner view's
 * frame-animation background with cross-fades between frames.
 */
package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudio.R;

public class CAGradientView extends LinearLayout {

    /**
     * Null until onAttachedToWindow assigns it.
     */
    AnimationDrawable gradientAnimation;

    public CAGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.cagradientview, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LinearLayout gLayout = (LinearLayout) findViewById(R.id.gradientview);
        // The background of R.id.gradientview must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        gradientAnimation = (AnimationDrawable) gLayout.getBackground();
        // Durations are milliseconds: each new frame fades in over 3000 ms while the outgoing
        // frame fades out over 1000 ms.
        gradientAnimation.setEnterFadeDuration(3000);
        gradientAnimation.setExitFadeDuration(1000);
        gradientAnimation.start();

    }


}
