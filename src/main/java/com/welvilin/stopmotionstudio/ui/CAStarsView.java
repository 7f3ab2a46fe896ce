/*
 * Draws a twinkling field of white circles that grow, then shrink and fade. A Timer thread adds
 * ten stars every 100 ms and prunes finished ones. Each onDraw on the UI thread draws and advances
 * every star, so the shared list is accessed under its own lock. The timer runs only while the
 * view is attached to a window.
 */
package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A view that shows a star animation.
 */
public class CAStarsView extends View {

    // List of stars
    private final List<Star> stars = new ArrayList<Star>();
    // The star class
    private static class Star {
        public int x;
        public int y;
        public int alpha;
        public float maxRadius;
        /**
         * Starts at 1 and grows by 1 per draw until it exceeds maxRadius, then falls by 1 down to
         * 0, where the next spawn removes the star.
         */
        float radius;
        boolean fading;
    }

    // Paint to draw the stars.
    private Paint paint = new Paint();
    // The animation timer.
    private Timer animationTimer;

    public CAStarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs on the timer thread, which is why it redraws through postInvalidate instead of
     * invalidate.
     */
    private void spawnStars() {

        // Update stars
        synchronized (stars) {

            // Add new stars
            for (int i=0; i<10; i++) {
                Star star = new Star();
                star.x = (int)(Math.random() * getWidth());
                star.y = (int)(Math.random() * getHeight());
                // maxRadius lies in [0, 10). For 3.5, a star is drawn at radii 1, 2, 3, 4, 3, 2, 1
                // with alpha 0, 10, 20, 30, 20, 10, 0, and its radius then reaches 0.
                star.maxRadius = (float)(Math.random()) * 10;
                star.radius = 1;
                star.alpha = 0;
                stars.add(star);
            }

            // Delete dead stars
            List<Star> deleted = new ArrayList<Star>();
            for (Star star : stars) {
                if (star.radius == 0) {
                    deleted.add(star);
                }
            }
            stars.removeAll(deleted);

        }

        postInvalidate();
    }

    public void startAnimation() {

        // Keeps a second timer from starting when the animation is already running, for example
        // after repeated attach calls.
        if (animationTimer != null) {
            return;
        }

        // Start the animation.
        animationTimer = new Timer();
        // Period of 1000 / 10 = 100 ms, so about ten spawns of ten stars each per second.
        animationTimer.schedule(new StarsTask(), 0, 1000 / 10);
    }

    public void stopAnimation() {
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Restart the paint color.
        paint.setColor(Color.WHITE);

        // Paint the stars.
        synchronized (stars) {
            for (Star star : stars) {
                paint.setAlpha(star.alpha);
                canvas.drawCircle(star.x,star.y,star.radius,paint);
                if (star.radius > star.maxRadius) {
                    star.fading = true;
                }
                // Growth and fading advance per draw, not per unit of time, so stars age only as
                // fast as the view is redrawn.
                star.radius = star.fading ? Math.max(0f, star.radius - 1) : star.radius + 1;
                star.alpha = star.fading ? star.alpha - 10 : star.alpha + 10;
                star.x += (int)(Math.random() * star.radius);
            }
        }
    }

    /**
     * Timer task.
     */
    private class StarsTask extends TimerTask {
        @Override
        public void run() {
            // Add new stars and redraw.
            spawnStars();
        }
    }
}
