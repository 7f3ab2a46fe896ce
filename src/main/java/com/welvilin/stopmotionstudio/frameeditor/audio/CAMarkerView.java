/*
 * This is a draggable image marker handled by its horizontal centre: getdX reads the centre, and
 * setdX moves the view so its centre lands on a given x. A drag keeps the offset between finger
 * and centre and clamps the new centre to the parent's width. It then applies the optional min and
 * max bounds and tells the listener.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class CAMarkerView extends AppCompatImageView {

    /**
     * Listener for position changes.
     */
    public interface MarkerListener {
        /**
         * Notifies when the trim view position has changed.
         */
        void onMarkerMoved(float newPosition);
    }
    /**
     * This holds the difference between the marker centre and the finger's raw x at ACTION_DOWN,
     * so a drag does not snap the centre onto the finger.
     */
    float touchOffset;
    /**
     * These bound the centre position, and -1 switches a bound off. Both start at 0, so until
     * setMin and setMax are called a drag is held at 0.
     */
    float minX;
    float maxX;
    protected MarkerListener listener;

    public CAMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getdX() {
        return this.getX() + (this.getWidth() / 2.0f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.isEnabled()) {
            // Touches on a disabled marker are consumed without moving it.
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                this.touchOffset = this.getdX() - event.getRawX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // move marker
                float newPosition = event.getRawX() + this.touchOffset;

                RelativeLayout parent = (RelativeLayout)this.getParent();
                float maxPosition = parent.getWidth();
                if (newPosition > maxPosition) {
                    newPosition = maxPosition;
                }
                if (newPosition < 0) {
                    newPosition = 0;
                }
                // The bounds are applied after the 0..width clamp, so they win when they lie
                // outside the parent.
                if (this.minX != -1 && newPosition < this.minX) {
                    newPosition = this.minX;
                }
                if (this.maxX != -1 && newPosition > this.maxX) {
                    newPosition = this.maxX;
                }

                this.setdX(newPosition);

                if (this.listener != null) {
                    this.listener.onMarkerMoved(newPosition);
                }

                break;
            }
            default:
                // Up, cancel and other actions are not consumed.
                return false;
        }

        return true;
    }

    public void setMarkerListener(MarkerListener listener) {
        this.listener = listener;
    }

    public void setMax(float max) {
        this.maxX = max;
    }

    public void setMin(float min) {
        // This stores min less half the width, while setMax stores its value as given; both are
        // compared with the centre position.
        this.minX = min - (this.getWidth() / 2.0f);
    }

    public void setdX(float newX) {
        // A zero-duration animation puts the left edge at newX minus half the width, so the centre
        // lands on newX.
        this.animate()
                .x(newX - (this.getWidth() / 2.0f))
                .setDuration(0)
                .start();
    }
}
