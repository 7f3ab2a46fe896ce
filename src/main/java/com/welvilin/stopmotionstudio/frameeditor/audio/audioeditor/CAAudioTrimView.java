/*
 * Lets the user choose a trim range over an audio waveform by dragging a left and a right marker,
 * with a playhead kept between them, and converts pixel positions to milliseconds in proportion to
 * the waveform's width. loadAudio stores the total duration and the pending trim times, starts
 * loading the waveform and attaches listeners to the three markers. The next onLayout, once widths
 * are known, turns the pending times into marker and playhead positions and sizes the two blackout
 * overlays. Marker drags move the playhead through movePlayhead, which reports times to the
 * TrimListener. setEnabled and movePlayhead use the marker fields that loadAudio assigns, so
 * loadAudio must run first.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.R;

import java.io.File;
import java.util.Locale;

import app.core.DebugLog;

/**
 * Trim-Editor für Audio.
 */
public class CAAudioTrimView
        extends LinearLayout {

    /**
     * Moved horizontally by translation, so its x value is in the same pixel space as the markers'
     * getdX values.
     */
    private View playhead;
    private CAMarkerView leftMarker;
    private CAMarkerView rightMarker;

    private int totalDuration;
    /**
     * Left trim time in ms still to be applied by onLayout; -1 means nothing is pending.
     */
    private int pendingLeftTime;
    /**
     * Right trim time in ms for the next onLayout; -1 there means the end of the audio.
     */
    private int pendingRightTime;

    protected TrimListener trimListener;

    public interface TrimListener {

        void onTrimChanged(int playheadTime, int leftTime, int rightTime, int selectionDuration);
    }

    public CAAudioTrimView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.caaudiotrimview, this);
        playhead = findViewById(R.id.caaudiotrim_playhead);
    }

    /**
     * Bewegen den Abspielkopf.
     *
     * @param x Neue position in X-Werten.
     */
    private void movePlayhead(final float x) {
        if (!isEnabled()) {
            return;
        }
        playhead.setTranslationX(x);
        // Passes the current marker positions so every playhead move reports the whole trim state.
        notifyTrimChanged(x, this.leftMarker.getdX(), this.rightMarker.getdX());
    }

    /**
     * Wandelt Zeiten in ms in einen String mm:ss:ms um.
     *
     * @param totalms Zeit in ms.
     * @return Der String.
     */
    private String formatTime(final float totalms) {
        int ms;
        int s;
        int m;

        // Example: 83456.7 ms gives ms 456, s 83 % 60 = 23 and m 1, so the result is "01:23:456".
        ms = ((int) totalms) % 1000;
        s = (int) (totalms / 1000.0f) % 60;
        m = (int) (totalms / 60000.0f % 60.0f);
        return String.format(Locale.US, "%02d:%02d:%03d", m, s, ms);
    }

    /**
     * Infomiert den TrimListener.
     *
     * @param newPlayheadX Neue Position des Abspielkopfs.
     * @param newLeftX     Neue Position des linken Marker.
     * @param newRightX    Neue Position des rechten Marker.
     */
    private void notifyTrimChanged(final float newPlayheadX, final float newLeftX, final float newRightX) {
        CAWaveformView waveformView;
        float duration;
        float newPlayheadTime, newLeftTime, newRightTime;
        int pt, lt, rt;
        waveformView = findViewById(R.id.caaudiotrim_viewwaveform);

        // The waveform's pixel width stands for the whole duration, so each position maps to time
        // by its fraction of that width.
        duration = waveformView.getWidth();
        newLeftTime = totalDuration * (newLeftX / duration);
        newRightTime = totalDuration * (newRightX / duration);
        // Example: with width 500 px and totalDuration 10000 ms, an x of 125 gives 2500 ms.
        newPlayheadTime = totalDuration * newPlayheadX / duration;

        DebugLog.log(String.format("%s - %s", formatTime(newLeftTime), formatTime(newRightTime)));


        if (this.trimListener != null) {
            lt = (int) newLeftTime;
            rt = (int) newRightTime;
            pt = (int) newPlayheadTime;
            // Times are truncated to whole ms, and selectionDuration is always passed as 0.
            this.trimListener.onTrimChanged(pt, lt, rt, 0);
        }

    }

    /**
     * Lädt Audio-Datei.
     *
     * @param audioFile     Datei.
     * @param leftChopTime  Linke Trim-Position.
     * @param rightChopTime Rechte Trim-Position.
     * @param totalDuration Gesamtdauer.
     */
    public void loadAudio(final File audioFile, final int leftChopTime, final int rightChopTime, final int totalDuration) {
        CAWaveformView waveformView;
        CAMarkerView leftMarker, rightMarker;
        final CAMarkerMiddleView middleMarker;
        final RelativeLayout blackviewLeft, blackviewRight;

        // Kept for onLayout, because view widths are not known yet when this is called.
        this.totalDuration = totalDuration;
        this.pendingLeftTime = leftChopTime;
        this.pendingRightTime = rightChopTime;

        // render wave-form.
        waveformView = findViewById(R.id.caaudiotrim_viewwaveform);
        waveformView.loadWaveform(audioFile);

        this.leftMarker = leftMarker = findViewById(R.id.caaudiotrim_markerleft);
        this.rightMarker = rightMarker = findViewById(R.id.caaudiotrim_markerright);
        middleMarker = findViewById(R.id.caaudiotrim_markermiddle);
        blackviewLeft = findViewById(R.id.caaudiotrim_blackout_left);
        blackviewRight = findViewById(R.id.caaudiotrim_blackout_rigth);

        final CAWaveformView finalWaveformView = waveformView;
        leftMarker.setMarkerListener(new CAMarkerView.MarkerListener() {
            @Override
            public void onMarkerMoved(final float x) {
                // Keeps the right marker at least its own width to the right of the left marker.
                rightMarker.setMin(x + rightMarker.getWidth());
                // ändern der Blackview.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blackviewLeft.getLayoutParams();
                // The left blackout covers everything from the waveform start up to the left
                // marker.
                params.width = (int) CAAudioTrimView.this.leftMarker.getdX();
                blackviewLeft.setLayoutParams(params);
                movePlayhead(leftMarker.getdX());
            }
        });
        rightMarker.setMarkerListener(new CAMarkerView.MarkerListener() {
            @Override
            public void onMarkerMoved(final float x) {
                // Stops the left marker half its width before the right marker.
                leftMarker.setMax(x - (leftMarker.getWidth() / 2.0f));
                // ändern der Blackview.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blackviewRight.getLayoutParams();
                // The right blackout starts at the right marker and reaches the waveform end; ceil
                // covers a partial last pixel.
                params.width = (int) Math.ceil(finalWaveformView.getWidth() - rightMarker.getdX());
                params.setMarginStart((int) rightMarker.getdX());
                blackviewRight.setLayoutParams(params);
                movePlayhead(rightMarker.getdX());
            }
        });

        middleMarker.setMarkerListener(new CAMarkerMiddleView.MiddleMarkerListener() {
            @Override
            public void onMarkerMoved(final float neux) {
                // Clamps the dragged playhead into the range between the two markers before moving
                // it.
                if (neux >= leftMarker.getdX() && neux <= rightMarker.getdX()) {
                    movePlayhead(neux);
                } else if (neux < leftMarker.getdX()) {
                    movePlayhead(leftMarker.getdX());
                } else if (neux > rightMarker.getdX()) {
                    movePlayhead(rightMarker.getdX());
                }
            }
        });
    }

    /**
     * Gibt zurück auf welcher Zeit index der Abspielkopf liegt.
     *
     * @return Zeit-Index.
     */
    public int getPlayheadTimeIndex() {
        float finalRightX;
        float timeIndex;
        CAWaveformView waveformView;

        waveformView = findViewById(R.id.caaudiotrim_viewwaveform);
        finalRightX = waveformView.getWidth();
        timeIndex = playhead.getTranslationX();
        // Inverse of the pixel-to-time mapping; example: translation 250 on a 500 px waveform of
        // 10000 ms gives 5000.
        return (int) (totalDuration * timeIndex / finalRightX);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int leftTime, rightTime, duration;
        float finalLeftX, finalRightX;
        CAWaveformView waveformView;
        CAMarkerView leftMarker, rightMarker;
        RelativeLayout blackLeftView, blackRightView;

        // Runs the positioning only once per loadAudio, because pendingLeftTime is reset to -1
        // below.
        if (pendingLeftTime == -1) {
            return;
        }
        leftTime = pendingLeftTime;
        if (pendingRightTime == -1) {
            // A right time of -1 means the selection reaches the end of the audio.
            rightTime = totalDuration;
        } else {
            rightTime = pendingRightTime;
        }
        duration = totalDuration;
        pendingLeftTime = -1;
        waveformView = findViewById(R.id.caaudiotrim_viewwaveform);
        leftMarker = findViewById(R.id.caaudiotrim_markerleft);
        rightMarker = findViewById(R.id.caaudiotrim_markerright);
        blackLeftView = findViewById(R.id.caaudiotrim_blackout_left);
        blackRightView = findViewById(R.id.caaudiotrim_blackout_rigth);

        finalRightX = waveformView.getWidth();
        // Example: width 500, duration 10000, left 2000 and right 8000 give x values 100 and 400.
        finalLeftX = finalRightX * (leftTime / (float) duration);
        finalRightX = finalRightX * (rightTime / (float) duration);
        RelativeLayout rl = findViewById(R.id.caaudiotrim_markerparent);
        // Each marker's offset is set to half of the horizontal space by which the marker parent
        // is wider than the waveform.
        leftMarker.offset = (int) (0.5f * (rl.getWidth() - waveformView.getWidth()));
        rightMarker.offset = (int) (0.5f * (rl.getWidth() - waveformView.getWidth()));
        leftMarker.setdX(finalLeftX);
        leftMarker.setMin(0);
        leftMarker.setMax(finalRightX - leftMarker.getWidth() / 2.0f);
        // Sets the translation directly instead of calling movePlayhead, so no TrimListener call
        // happens during layout.
        playhead.setTranslationX(finalLeftX);
        rightMarker.setdX(finalRightX);
        // Same constraints as the marker listeners apply during dragging, here set up from the
        // initial positions.
        rightMarker.setMin(finalLeftX + rightMarker.getWidth());
        rightMarker.setMax(waveformView.getWidth());

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blackLeftView.getLayoutParams();
        params.width = (int) leftMarker.getdX();
        blackLeftView.setLayoutParams(params);


        params = (RelativeLayout.LayoutParams) blackRightView.getLayoutParams();
        params.width = (int) Math.ceil(waveformView.getWidth() - rightMarker.getdX());
        params.setMarginStart((int) rightMarker.getdX());
        blackRightView.setLayoutParams(params);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.leftMarker.setEnabled(enabled);
        this.rightMarker.setEnabled(enabled);

        // INVISIBLE hides the markers but keeps their layout space; a disabled view also makes
        // movePlayhead ignore moves.
        leftMarker.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        rightMarker.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPlayheadToTimeIndex(final int timeIndex) {
        float finalRightX;
        float translate;
        CAWaveformView waveformView;

        waveformView = findViewById(R.id.caaudiotrim_viewwaveform);
        finalRightX = waveformView.getWidth();
        // Moves only the playhead, without clamping it to the markers and without notifying the
        // TrimListener.
        translate = (timeIndex / (float) totalDuration) * finalRightX;
        playhead.setTranslationX(translate);
    }

    public void setTrimListener(final TrimListener listener) {
        this.trimListener = listener;
    }
}
