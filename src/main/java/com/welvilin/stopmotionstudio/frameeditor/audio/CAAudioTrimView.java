/*
 * An audio waveform is shown with left and right trim markers, dimming overlays outside them, and
 * a playhead. Marker and playhead pixel positions are converted to millisecond times for a
 * TrimListener, with the waveform view's width standing for the full duration. loadAudio stores
 * the trim indices and duration, loads the waveform and wires the marker listeners. The next
 * onLayout then places the markers from those indices. Each marker drag keeps the markers apart,
 * resizes the overlays and moves the playhead, which reports the playhead, begin and end times.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.R;
import app.core.DebugLog;

import java.io.File;
import java.util.Locale;

/**
 * Class to render and control Audio Trim View.
 */
public class CAAudioTrimView extends LinearLayout {

    /**
     * Listener for trim changes.
     */
    public interface TrimListener {
        /***
         * Notifies when play position, time trim begin and end trim of the audio changed.
         */
        void onTrimChanged(int trimPosition, int trimBegin, int trimEnd, int duration);
    }

    /**
     * This is the total length of the audio in milliseconds; every pixel/time conversion scales by
     * totalDuration / waveform width.
     */
    private int totalDuration;

    /**
     * This is the pending trim start in ms, consumed by the next onLayout; -1 means no placement
     * is pending.
     */
    private int leftIndex;
    /**
     * This is the pending trim end in ms; -1 means the end of the audio.
     */
    private int rightIndex;

    private CAMarkerView leftMarker;
    private CAMarkerView rightMarker;

    private View playhead;

    protected TrimListener trimListener;

    public CAAudioTrimView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // initialize the custom view
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.caaudiotrimview, this);

        playhead = this.findViewById(R.id.caaudiotrim_playhead);
    }

    /**
     * Move the audio playhead and report the trim range.
     *
     * @param newPlayheadPosition
     */
    private void onPlayheadMoved(float newPlayheadPosition) {
        // if disabled... ignore user actions
        if (!isEnabled()) {
            return;
        }

        // The playhead moves by translation only, and getPlayheadTimeIndex reads that translation
        // back.
        this.playhead.setTranslationX(newPlayheadPosition);
        this.updateTrimRange(newPlayheadPosition,
                this.leftMarker.getdX(),
                this.rightMarker.getdX());
    }

    /**
     * Update the trim view values based on:
     *
     * @param playheadPosition New playhead position.
     * @param timeBegin        Position of the trim begin.
     * @param timeEnd          Position of the trim end.
     */
    private void updateTrimRange(float playheadPosition, float timeBegin, float timeEnd) {
        CAWaveformView waveformView = this.findViewById(R.id.caaudiotrim_viewwaveform);
        float totalWidth = waveformView.getWidth();

        // Example: with a waveform 1000 px wide and a 20000 ms duration, a marker centre at 250 px
        // gives 250 / 1000 * 20000 = 5000 ms.
        float tb = (timeBegin / totalWidth) * this.totalDuration;
        float te = (timeEnd / totalWidth) * this.totalDuration;
        float tp = (playheadPosition * this.totalDuration) / totalWidth;

        String tt = this.formatTime(tb);
        String tend = this.formatTime(te);

        DebugLog.log(String.format("%s - %s", tt, tend));

        if (this.trimListener != null) {
            // Times are truncated to whole ms, and 0 is passed as the duration argument.
            this.trimListener.onTrimChanged((int)tp, (int)tb, (int)te, 0);
        }
    }

    private String formatTime(float i) {
        // Milliseconds are split into minutes, seconds and milliseconds: 65432 ms gives 1, 5 and
        // 432, formatted as 01:05:432, and minutes wrap at 60.
        int milisec = (int) i % 1000;
        int sec = (int) (i / 1000) % 60;
        int min = (int) ((i / 60000.0f) % 60);

        return String.format(Locale.US, "%02d:%02d:%03d", min, sec, milisec);
    }

    /**
     * Load the data source.
     *
     * @param fileSource   audio file source.
     * @param leftIndex    index of the trim start.
     * @param rightIndex   index of the trim end.
     * @param totalDuration total duration of the audio source in ms.
     */
    public void loadAudio(File fileSource, int leftIndex, int rightIndex, int totalDuration) {
        this.totalDuration = totalDuration;
        this.leftIndex = leftIndex;
        this.rightIndex = rightIndex;

        // get view elements.
        final CAWaveformView waweformView = this.findViewById(R.id.caaudiotrim_viewwaveform);
        waweformView.loadAudio(fileSource);

        this.leftMarker = this.findViewById(R.id.caaudiotrim_markerleft);
        this.rightMarker = this.findViewById(R.id.caaudiotrim_markerright);
        CAMarkerMiddleView middleMarkerView = this.findViewById(R.id.caaudiotrim_markermiddle);
        final RelativeLayout leftBlackout = this.findViewById(R.id.caaudiotrim_blackout_left);
        final RelativeLayout rigthBlackout = this.findViewById(R.id.caaudiotrim_blackout_rigth);


        this.leftMarker.setMarkerListener(new CAMarkerView.MarkerListener() {
            @Override
            public void onMarkerMoved(float newPosition) {
                // This keeps the right marker's centre at least half its width right of the left
                // centre, because setMin subtracts half a width from the value given.
                rightMarker.setMin(newPosition + rightMarker.getWidth());

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leftBlackout.getLayoutParams();
                // The left overlay covers from 0 to the left marker's centre.
                lp.width = (int) leftMarker.getdX();
                leftBlackout.setLayoutParams(lp);

                // Dragging a marker also moves the playhead onto it, so the listener receives the
                // new trim range at once.
                onPlayheadMoved(leftMarker.getdX());
            }
        });

        this.rightMarker.setMarkerListener(new CAMarkerView.MarkerListener() {
            @Override
            public void onMarkerMoved(float newPosition) {
                // This caps the left marker's centre at half the left marker's width before the
                // right centre.
                leftMarker.setMax(newPosition - leftMarker.getWidth() / 2.0f);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rigthBlackout.getLayoutParams();
                // The right overlay starts at the right marker's centre and spans to the
                // waveform's right edge; ceil rounds the width up so that it reaches the edge.
                lp.width = (int) Math.ceil(waweformView.getWidth() - rightMarker.getdX());
                lp.setMarginStart((int) rightMarker.getdX());
                rigthBlackout.setLayoutParams(lp);


                onPlayheadMoved(rightMarker.getdX());
            }
        });

        middleMarkerView.setMarkerListener(new CAMarkerMiddleView.MiddleMarkerListener() {
            @Override
            public void onMarkerMoved(float newPosition) {
                // The playhead is clamped to the range between the marker centres, so a drag past
                // either marker pins the playhead to that marker.
                if (newPosition >= leftMarker.getdX() &&
                    newPosition <= rightMarker.getdX()) {
                    onPlayheadMoved(newPosition);
                } else if (newPosition < leftMarker.getdX()) {
                    // left border.
                    onPlayheadMoved(leftMarker.getdX());
                } else if (newPosition > rightMarker.getdX()){
                    // right border
                    onPlayheadMoved(rightMarker.getdX());
                }
            }
        });
    }

    /**
     * get current position of the player in total duration.
     * @return Position of the player in total duration.
     */
    public int getPlayheadTimeIndex() {
        CAWaveformView waveformView = this.findViewById(R.id.caaudiotrim_viewwaveform);
        float totalWidth = waveformView.getWidth();
        float playheadPosition = this.playhead.getTranslationX();

        // This is the inverse of setPlayheadToTimeIndex: 250 px on a 1000 px waveform of 20000 ms
        // gives 5000 ms, truncated to int.
        return (int) ((playheadPosition * this.totalDuration) / totalWidth);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // This runs only while loadAudio has indices pending. leftIndex is reset to -1 below, so
        // later layouts leave the markers where the user dragged them.
        if (this.leftIndex != -1) {
            int _leftIndex = this.leftIndex;
            int _rightIndex = this.rightIndex;
            if (_rightIndex == -1) {
                _rightIndex = this.totalDuration;
            }
            int _duration = this.totalDuration;

            this.leftIndex = -1;

            // get view elements.
            final CAWaveformView waweformView = this.findViewById(R.id.caaudiotrim_viewwaveform);
            CAMarkerView leftMarker = this.findViewById(R.id.caaudiotrim_markerleft);
            CAMarkerView rightMarker = this.findViewById(R.id.caaudiotrim_markerright);
            RelativeLayout leftBlackout = this.findViewById(R.id.caaudiotrim_blackout_left);
            RelativeLayout rigthBlackout = this.findViewById(R.id.caaudiotrim_blackout_rigth);

            float totalDx = waweformView.getWidth();
            // Example: indices 5000 and 15000 ms over 20000 ms on a 1000 px waveform place the
            // marker centres at 250 px and 750 px.
            float leftMarkerDx = (_leftIndex / (float) _duration) * totalDx;
            float rightMarkerDx = (_rightIndex / (float) _duration) * totalDx;

            // calculate positions
            leftMarker.setdX(leftMarkerDx);
            leftMarker.setMin(0);
            // These bounds match the drag listeners. The left marker runs from 0 up to half its
            // width before the right centre. The right marker runs from half its width after the
            // left centre up to the full width.
            leftMarker.setMax(rightMarkerDx - leftMarker.getWidth() / 2.0f);

            rightMarker.setdX(rightMarkerDx);
            rightMarker.setMin(leftMarkerDx + rightMarker.getWidth());
            rightMarker.setMax(totalDx);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leftBlackout.getLayoutParams();
            lp.width = (int) leftMarker.getdX();
            leftBlackout.setLayoutParams(lp);

            lp = (RelativeLayout.LayoutParams) rigthBlackout.getLayoutParams();
            lp.width = (int) Math.ceil(waweformView.getWidth() - rightMarker.getdX());
            lp.setMarginStart((int) rightMarker.getdX());
            rigthBlackout.setLayoutParams(lp);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The marker fields are assigned in loadAudio, so this must not be called before
        // loadAudio.
        this.leftMarker.setEnabled(enabled);
        this.rightMarker.setEnabled(enabled);

        // INVISIBLE, unlike GONE, keeps the markers' layout space, so the waveform width and every
        // conversion stay the same.
        this.leftMarker.setVisibility(enabled ? VISIBLE : INVISIBLE);
        this.rightMarker.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }

    /**
     * Set position of the player.
     *
     * @param playerTime Time index in ms.
     */
    public void setPlayheadToTimeIndex(int playerTime) {
        CAWaveformView waveformView = this.findViewById(R.id.caaudiotrim_viewwaveform);
        float totalWidth = waveformView.getWidth();
        // Example: 5000 ms of a 20000 ms track on a 1000 px waveform gives 250 px. Unlike
        // onPlayheadMoved, this reports nothing to the listener and also works when disabled.
        float dx = ((float) playerTime / this.totalDuration * totalWidth);
        this.playhead.setTranslationX(dx);
    }

    /**
     * Set listener for changes on trim bounds.
     *
     * @param listener Listener.
     */
    public void setTrimListener(TrimListener listener) {
        this.trimListener = listener;
    }
}
