/*
 * Draws a scrolling bar timeline for audio levels. Each addTick call appends a narrow bar whose
 * height is twice the given value, centred vertically in the inflated container. It then shifts
 * the container left by one step so the newest bar stays at the anchor's horizontal midpoint. The
 * running offset is the shared state: clear resets it along with the bars, and setScrollProgress
 * moves the container from a progress value.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audiorecorder;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvilin.stopmotionstudio.R;

public class CAAudioRecorderTimelineView extends FrameLayout {

    /* Main container */
    final private ViewGroup _container;

    final private View _anchor;

    final private int tickWidth = 2;
    private int offset = 0;

    public CAAudioRecorderTimelineView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        /* Inflate main container */
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_audiorecordertimeline, this);
        _container = findViewById(R.id.container_linear);
        _anchor = findViewById(R.id.audio_wallpaper);
    }

    public void addTick(double value) {
        final float tickHeight = (float)(value * 2);


        View tickView = new View(getContext(), null);
        tickView.setBackgroundColor(Color.parseColor("#67a8d0"));
        _container.addView(tickView);

        tickView.getLayoutParams().width = tickWidth;
        tickView.getLayoutParams().height = (int)tickHeight;

        // Bars start at half the anchor's width, so with an anchor 400 px wide and offset 6 the
        // fourth bar lands at x = 206 inside the container.
        int offsetX = (int)(_anchor.getWidth() * 0.5);
        float offsetY = _container.getHeight();

        tickView.setX(offsetX + offset);
        tickView.setY((float) (offsetY * 0.5 - tickHeight * 0.5));

        // Moving the container left by offset cancels the bar's offset, so each new bar appears at
        // the anchor's midpoint on screen.
        _container.setX(offset * -1);

        offset += tickWidth;
    }

    public void clear() {
        offset = 0;
        _container.setX(0);
        _container.removeAllViews();
    }

    public void setScrollProgress(int progress) {
        // Integer math: progress 150 gives 150 * 2 / 100 = 3 px, so progress counts in hundredths
        // of a tick width.
        int scaleUsed = progress * tickWidth / 100;
        _container.setX(scaleUsed * -1);
    }

}
