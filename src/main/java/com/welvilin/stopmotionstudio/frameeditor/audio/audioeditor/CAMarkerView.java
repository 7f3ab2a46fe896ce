/*
 * A draggable marker image whose position is handled as a center x in a shared coordinate space.
 * getdX and setdX convert between that center and the view's left edge, using layoutOffset and
 * half the width. A drag stores the finger-to-center offset on down. On each move it clamps the
 * new center to the parent width, to zero and to the optional min and max bounds, then moves the
 * marker and notifies the listener.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class CAMarkerView extends AppCompatImageView {

    public int layoutOffset = 0;
    protected MarkerListener markerListener;

    /**
     * A value of -1 turns each bound off. Both start at 0, so until setMin and setMax are called a
     * drag stays pinned at 0.
     */
    float minX;
    float maxX;
    float dragOffset;

    public CAMarkerView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public float getdX() {
        // Example: x 100, width 40 and layoutOffset 30 give 100 + 20 - 30 = 90.
        return this.getX() + this.getWidth()/2.0f - this.layoutOffset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled or invisible markers still report the touch as handled, so parents do not act
        // on it.
        if (!this.isEnabled()) { return true; }
        if (this.getVisibility() == View.INVISIBLE) { return true; }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Keeping this difference stops the center from jumping under the finger when the
                // drag starts.
                dragOffset = this.getdX() - event.getRawX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float nextX = event.getRawX() + dragOffset;

                float parentWidth = ((RelativeLayout)this.getParent()).getWidth();
                if (nextX > parentWidth) {
                    nextX = parentWidth;
                }

                if (nextX < 0) {
                    nextX = 0;
                }

                if (minX != -1) {
                    if (nextX < minX) {
                        nextX = minX;
                    }
                }

                if (maxX != -1) {
                    if (nextX > maxX) {
                        nextX = maxX;
                    }
                }

                this.setdX(nextX);

                if (markerListener != null) {
                    markerListener.onMarkerMoved(nextX);
                }

                break;
            }
            default:
                return false;
        }
        return true;
    }

    public void setdX(float x)
    {
        // This is the inverse of getdX: center 90 with width 40 and offset 30 sets x to 30 + 90 -
        // 20 = 100. A zero-duration animation applies the move at once.
        this.animate().x(this.layoutOffset + x - this.getWidth()/2.0f).setDuration(0).start();
    }

    public interface MarkerListener {
        void onMarkerMoved(float nextXpos);
    }

    public void setMarkerListener(MarkerListener listener) {
        this.markerListener = listener;
    }

    public void setMin(float f) {
        this.minX = f;
    }

    public void setMax(float f) {
        this.maxX = f;
    }

}
