/*
 * A touch strip that reports the finger's x on every down and move event to one listener and
 * consumes those events. The trim view uses it to drag the playhead and does its own clamping of
 * the reported value.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CAMarkerMiddleView extends RelativeLayout {

    protected MarkerListener markerListener;

    public CAMarkerMiddleView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int eventAction = event.getActionMasked();
        // Up, cancel and any other actions are not consumed, so they pass on to the parent.
        if ((eventAction != MotionEvent.ACTION_DOWN) && (eventAction != MotionEvent.ACTION_MOVE)) {
            return false;
        }

        float x = event.getX();

        if (markerListener != null) {
            markerListener.onMarkerMoved(x);
        }

        return true;
    }

    public interface MarkerListener {
        void onMarkerMoved(float x);
    }

    public void setMarkerListener(MarkerListener listener) {
        this.markerListener = listener;
    }

}
