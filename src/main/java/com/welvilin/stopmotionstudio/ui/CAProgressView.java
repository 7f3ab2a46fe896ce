package com.welvilin.stopmotionstudio.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A progress bar with progress from 0 to 100.
 */
public class CAProgressView extends View {
    // The paint to use on drawings.
    private Paint paint = new Paint();
    // The current progress.
    private float progress = 0;
    // The progress timer.
    private Timer timer;
    // Whether the timer was running when the view was detached.
    private boolean timerWasRunning;

    public CAProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Start the progress timer.
    private void startTimer() {
        // Restart the progress.
        progress = 0;
        // Set the progress timer.
        timer = new Timer();
        // Runs on the timer thread once per second. Progress steps 10, 20 … 100 and then wraps to
        // 0, because only values above 100 reset. The view's context must be an Activity for the
        // cast below.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Set progress.
                progress += 10;
                if (progress > 100) {
                    progress = 0;
                }
                // Redraw view on the UI thread.
                ((Activity) CAProgressView.this.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CAProgressView.this.invalidate();
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Paint the background.
        canvas.drawColor(Color.BLACK);

        // Paint the frame background.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // For example, a width of 300 at progress 40 fills up to x = 120. At progress 0 the right
        // edge, 0, lies left of the 4 px inset, so nothing is filled.
        int barPixels = (int)Math.floor(getWidth() * (progress / 100.0));
        Rect progressFrame = new Rect(4, 4, barPixels, getHeight() - 4);
        canvas.drawRect(progressFrame, paint);

        // Paint the border
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        Rect frame = new Rect(0, 0, getWidth(), getHeight());
        canvas.drawRect(frame, paint);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Becoming visible with no timer running starts one. Hiding with INVISIBLE or GONE cancels
        // it.
        if (visibility == VISIBLE && timer == null) {
            // We needs to start the timer.
            startTimer();
        } else if (visibility != VISIBLE && timer != null) {
            //We need to stop the timer.
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resume the timer if it was running when the view was detached.
        if (timerWasRunning && getVisibility() == VISIBLE && timer == null) {
            startTimer();
        }
        timerWasRunning = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stop the timer while the view is detached.
        if (timer != null) {
            timer.cancel();
            timer = null;
            timerWasRunning = true;
        }
        super.onDetachedFromWindow();
    }
}
