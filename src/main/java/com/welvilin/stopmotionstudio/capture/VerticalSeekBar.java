/*
 * SeekBar turned on its side. Measure and size callbacks swap width and height, so the base class
 * lays out a horizontal bar along the view's height. onDraw rotates the canvas to match, and touch
 * positions are mapped from y to progress in the range 0 to 100.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Seek bar drawn and touched bottom to top (progress 0..100). In echo mode the value is centred
 * on 50, marked by a tick.
 */
public class VerticalSeekBar extends SeekBar {

    private boolean echoMode;
    private final Paint tickPaint = new Paint();

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        tickPaint.setColor(0xFFFFFFFF);
        tickPaint.setStrokeWidth(2.0f);
    }

    public void setEchoMode(boolean echoMode) {
        this.echoMode = echoMode;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class receives the swapped size, so its track length follows the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are measured swapped and the result is swapped back, so the view reports a
        // tall, narrow size.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 degrees and then translating by -height brings the drawing back into
        // view, with the base class's left end at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
        if (echoMode) {
            // In the rotated coordinates x runs along the view's height, so x = height/2 is
            // progress 50, and the line spans the bar's thickness.
            canvas.drawLine(getHeight() / 2.0f, 0, getHeight() / 2.0f, getWidth(), tickPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The top edge gives 100 and the bottom gives 0. With a height of 200 and y of 50,
                // (int)(100*50/200) is 25, so progress is 75. Touches outside the view are clamped
                // to 0 to 100.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                setProgress(Math.max(0, Math.min(getMax(), progress)));
                // onSizeChanged is called again with the current size, which passes swapped
                // dimensions to the base class so it recomputes its drawables after the progress
                // change.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            default:
                break;
        }
        // Every event is consumed while enabled, so the base class's horizontal touch handling
        // never runs.
        return true;
    }
}
