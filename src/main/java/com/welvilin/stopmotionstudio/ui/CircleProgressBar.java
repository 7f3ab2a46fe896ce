/*
 * Draws a circular progress ring, with a faint full circle as the track and a solid arc over it
 * whose sweep grows with progress. XML attributes set the stroke width, progress, color, min and
 * max, and init builds both paints from them. onMeasure forces a square and computes arcBounds,
 * which onDraw relies on, so the ring has real bounds only after a measure pass. Setters update
 * the fields and paints and then invalidate. setColor and setStrokeWidth also request layout, so
 * the bounds are computed again.
 */
package com.welvilin.stopmotionstudio.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.welvilin.stopmotionstudio.R;

public class CircleProgressBar extends View {

    // Drawing
    private Paint trackPaint;
    private Paint progressPaint;
    /**
     * Ring rectangle, inset by half the stroke width in onMeasure. The stroke is centered on the
     * path, so the inset keeps it inside the view.
     */
    private RectF arcBounds;

    // Configuration
    private float strokeWidth = 4.0f;
    private float progress = 0.0f;
    private int min = 0;
    private int max = 100;
    private int startAngle = -90;
    private int color = Color.DKGRAY;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        arcBounds = new RectF();

        // Values missing from the XML keep the field defaults, which are passed as fallbacks.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgressBar, 0, 0);
        try {
            // attribute indices: 3 stroke width, 2 progress, 4 color, 1 min, 0 max
            strokeWidth = a.getDimension(3, strokeWidth);
            progress = a.getFloat(2, progress);
            color = a.getInt(4, color);
            min = a.getInt(1, min);
            max = a.getInt(0, max);
        } finally {
            a.recycle();
        }

        // Set up the paint for the track
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The track uses the same color at 30% of its alpha, so it reads as a faint version of the
        // arc.
        trackPaint.setColor(withAlpha(color,0.3f));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        // Set up the paint for the progress
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(color);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Scales the color's existing alpha instead of replacing it and keeps the RGB channels. DKGRAY
     * has alpha 255, so 255 * 0.3 = 76.5, which rounds to 77.
     */
    public int withAlpha(int color, float alpha) {
        int alphaInt = Math.round(Color.alpha(color) * alpha);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alphaInt, red, green, blue);
    }

    public int getColor() {
        return color;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public float getProgress() {
        return progress;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the base track - assuming there is a track. If not,
        // it is assumed that the track will be obscured by the progress arc.
        canvas.drawOval(arcBounds, trackPaint);

        // The sweep is a fraction of a full turn, measured against max only. Progress 25 with max
        // 100 gives 90 degrees, drawn clockwise from startAngle -90, which is the top of the
        // circle.
        float sweepAngle = 360 * progress / max;
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Substitute default values if none are set
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The smaller offered side becomes both dimensions, so the ring is a circle and not an
        // oval.
        final int min = Math.min(width, height);
        setMeasuredDimension(min, min);

        // A 200 px square with stroke 4 gives bounds from 2 to 198 on each axis.
        arcBounds.set(0 + strokeWidth / 2, 0 + strokeWidth / 2, min - strokeWidth / 2, min - strokeWidth / 2);
    }

    public void setColor(int color) {
        this.color = color;
        trackPaint.setColor(withAlpha(color,0.3f));
        progressPaint.setColor(color);
        invalidate();
        requestLayout();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressWithAnimation(float progress) {
        // The animator sets the value through setProgress by property name, so each frame
        // invalidates the view. It runs for 1.5 seconds and slows toward the end.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", progress);
        animator.setDuration(1500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        // Both paints share one width, so the arc exactly covers the track.
        trackPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);
        invalidate();
        requestLayout();
    }
}
