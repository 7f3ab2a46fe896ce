/*
 * An audio trim editor that overlays start and end trim markers, fade-in and fade-out markers, a
 * playhead and a fade overlay on a content view, and reports the selection in milliseconds.
 * initTrimWithOffsets must run first: it stores the times, adds the content and wires the
 * listeners. The next onLayout converts those times to pixels once, from the play area width.
 * Dragging a trim marker then runs updateMarkers, updateFadeView and movePlayhead in turn.
 * movePlayhead converts pixel centers back to times and calls the TrimListener.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import app.core.DebugLog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.R;

import java.util.Locale;

public class CATrimView extends LinearLayout {

    /**
     * startIndex also acts as a pending flag: onLayout sets it to -1 after placing the markers, so
     * later layouts leave them where they are.
     */
    private int startIndex;
    private int endIndex;
    /**
     * The fade-in and fade-out lengths in milliseconds, applied only during that one-time
     * placement in onLayout.
     */
    private int startOffset;
    private int endOffset;
    /**
     * The mode is 0 after showTrimMarkers (and by default) and 2 after showFadeMarkers.
     */
    private int trimMode;

    /**
     * The fade lengths in pixels: from the start marker center to the fade-in marker, and from the
     * fade-out marker to the end marker. updateMarkers re-applies them whenever a trim marker
     * moves.
     */
    private float fadeInWidth;
    private float fadeOutWidth;

    protected TrimListener trimListener;

    private final View playhead;

    private CAMarkerView startMarker;
    private CAMarkerView endMarker;

    private CAMarkerView fadeInMarker;
    private CAMarkerView fadeOutMarker;
    private CAFadeView fadeView;

    private int durationMs;

    public interface TrimListener {
        void onTrimChanged(int playPosition, int startPosition, int endPosition, int duration, int fadeIn, int fadeOut);
    }

    public CATrimView(Context context, AttributeSet attrs) {
        super(context,attrs);
        LayoutInflater.from(context).inflate(R.layout.cliptrimview,this);
        playhead = this.findViewById(R.id.playhead);
    }

    private void movePlayhead(float playPos) {
        // While disabled, the playhead neither moves nor notifies the listener.
        if (!this.isEnabled()) {
            return;
        }
        playhead.setTranslationX(playPos);
        this.notifyTrimChanged(playPos,startMarker.getdX(),endMarker.getdX(),fadeInMarker.getdX(),fadeOutMarker.getdX());
    }

    private String formatTime(float ms)
    {
        // Minutes, seconds and milliseconds, with minutes wrapping at 60; for example, 75250 ms
        // gives 01:15:250.
        return String.format(Locale.US,
                "%02d:%02d:%03d",
                (int)(ms/60000%60),
                (int)(ms/1000)%60,
                (int) ms % 1000);
    }

    private void updateMarkers()
    {
        // When the two fades together are wider than the fade view, which updateFadeView sizes to
        // the trimmed span, both are scaled to fill it in their original ratio. Example: a span of
        // 200 with fades of 150 and 100 gives a fade-out of 200 * 100 / 250 = 80 and a fade-in of
        // 120.
        if (this.fadeInWidth + this.fadeOutWidth > this.fadeView.getWidth()) {

            DebugLog.log("Need to adjust fade for trim.");

            if (this.fadeOutWidth > this.fadeInWidth) {
                this.fadeInWidth = this.fadeView.getWidth() * (this.fadeInWidth/(this.fadeInWidth+this.fadeOutWidth));
                this.fadeOutWidth = this.fadeView.getWidth() - this.fadeInWidth;
            }

            if (this.fadeInWidth >= this.fadeOutWidth) {
                this.fadeOutWidth = this.fadeView.getWidth() * (this.fadeOutWidth/(this.fadeInWidth+this.fadeOutWidth));
                this.fadeInWidth = this.fadeView.getWidth() - this.fadeOutWidth;
            }
        }

        // The fade markers are moved first, and the bounds are read afterward. This keeps fade-in
        // between the start marker and fade-out, and fade-out between fade-in and the end marker.
        fadeOutMarker.setdX(endMarker.getdX()-fadeOutWidth);
        fadeInMarker.setdX(startMarker.getdX()+fadeInWidth);
        fadeInMarker.setMin(startMarker.getdX());

        fadeOutMarker.setMin(fadeInMarker.getdX());
        fadeOutMarker.setMax(endMarker.getdX());
        fadeInMarker.setMax(fadeOutMarker.getdX());
    }

    private void updateFadeView()
    {
        // The fade view begins at the start marker, so both fade points are made relative to it.
        fadeView.fadeStartX = fadeInMarker.getdX() - startMarker.getdX();
        fadeView.fadeEndX = fadeOutMarker.getdX() - startMarker.getdX();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fadeView.getLayoutParams();
        // Rounding up keeps a fractional span from leaving an uncovered pixel at the right end.
        params.width = (int)Math.ceil(endMarker.getdX() - startMarker.getdX());
        params.setMarginStart((int)startMarker.getdX());
        fadeView.setLayoutParams(params);

        fadeView.invalidate();
    }

    private void notifyTrimChanged(float playPos, float startPos, float endPos, float fadeInPos, float fadeOutPos)
    {
        View parent = this.findViewById(R.id.playarea);
        float width = parent.getWidth();
        // Pixels map linearly to time. For example, with a 10000 ms duration and a 500 px width, a
        // start at 100 px is 2000 ms. The fade-in is reported as a length after the start, and the
        // fade-out as a length before the end.
        float startTime = durationMs * (startPos / width);
        float endTime = durationMs * (endPos / width);
        float fadeTimeIn = (durationMs * (fadeInPos / width)) - startTime;
        float fadeTimeOut = endTime - (durationMs * (fadeOutPos / width));
        playPos = (durationMs * playPos) / width;

        String text = String.format("%s : %s - %s : %s - %s", formatTime(durationMs) , formatTime(startTime), formatTime(endTime), fadeTimeIn, fadeTimeOut);
        DebugLog.log(text);
        if (trimListener != null) {
            // The listener receives truncated ints and always 0 for the duration argument.
            trimListener.onTrimChanged((int) playPos, (int) startTime, (int) endTime, 0, (int)fadeTimeIn, (int)fadeTimeOut);
        }
    }

    public int getPlayheadTimeIndex()
    {
        View parent = this.findViewById(R.id.playarea);
        float width = parent.getWidth();
        float pos = playhead.getTranslationX();
        // This is the inverse of setPlayheadToTimeIndex: a translation of 250 px over 500 px with
        // 10000 ms returns 5000.
        float time = (pos * durationMs) / width;
        return (int)time;
    }

    public void initTrim(View content, int selectionStartIndexMs, int selectionEndIndexMs, int durationMs) {
       this.initTrimWithOffsets(content, selectionStartIndexMs, selectionEndIndexMs, durationMs, 0, 0);
    }

    /**
     * Must run before the layout pass that should place the markers, because onLayout reads the
     * times stored here and the marker fields assigned here.
     */
    public void initTrimWithOffsets(View content, int selectionStartIndexMs, int selectionEndIndexMs, int durationMs, int fadeInOffsetMS, int fadeOutOffsetMS) {
        this.durationMs = durationMs;
        this.startIndex = selectionStartIndexMs;
        this.endIndex = selectionEndIndexMs;
        this.startOffset = fadeInOffsetMS;
        this.endOffset = fadeOutOffsetMS;

        ViewGroup parent = this.findViewById(R.id.playarea);
        // The content's width also sets the right edge of the end fill in the end marker listener.
        parent.addView(content);

        startMarker = this.findViewById(R.id.startMarker);
        endMarker = this.findViewById(R.id.endMarker);

        CAMarkerMiddleView middleMarker = this.findViewById(R.id.centerMarker);

        RelativeLayout startFill = this.findViewById(R.id.filledStartMarker);
        RelativeLayout endFill = this.findViewById(R.id.filledEndMarker);

        fadeInMarker = this.findViewById(R.id.fadeInMarker);
        fadeOutMarker = this.findViewById(R.id.fadeOutMarker);
        fadeView = this.findViewById(R.id.fadeView);

        CATrimView self = this;

        startMarker.setMarkerListener(nextXpos -> {
            // The end marker can come no closer than one marker width from the start marker. The
            // left fill then grows to the start, the fades are re-applied and the playhead jumps
            // to the start.
            endMarker.setMin(nextXpos + endMarker.getWidth()); // keep start marker from covering end marker
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) startFill.getLayoutParams();
            params.width = (int) startMarker.getdX();
            startFill.setLayoutParams(params);
            self.updateMarkers();
            self.updateFadeView();
            self.movePlayhead(startMarker.getdX());
        });

        endMarker.setMarkerListener(nextXpos -> {
            startMarker.setMax(nextXpos - startMarker.getWidth()); // keep end marker from covering start marker
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) endFill.getLayoutParams();
            params.width = (int) Math.ceil(content.getWidth() - endMarker.getdX());
            params.setMarginStart((int) endMarker.getdX());
            endFill.setLayoutParams(params);
            self.updateMarkers();
            self.updateFadeView();
            self.movePlayhead(endMarker.getdX());
        });

        middleMarker.setMarkerListener(nextXpos -> {
            // A drag on the center strip moves the playhead only within the trimmed range; outside
            // it, the playhead snaps to the nearer trim marker.
            if ((nextXpos >= startMarker.getdX()) && (nextXpos <= endMarker.getdX())) {
                self.movePlayhead(nextXpos);
                return;
            }

            if (nextXpos < startMarker.getdX()) {
                self.movePlayhead(startMarker.getdX()); // make sure we do not go beyond start-marker
                return;
            }

            if (nextXpos > endMarker.getdX()) {
                self.movePlayhead(endMarker.getdX()); // make sure we do not go beyond end-marker
                return;
            }
        });

        fadeInMarker.setMarkerListener(nextXPos -> {
            // A fade drag updates only its own width and the other fade marker's bound; the trim
            // markers and the fill views stay as they are.
            fadeInWidth = fadeInMarker.getdX() - startMarker.getdX();
            fadeOutMarker.setMin(fadeInMarker.getdX());
            self.movePlayhead(nextXPos);
            self.updateFadeView();
        });

        fadeOutMarker.setMarkerListener(nextXPos -> {
            fadeOutWidth = endMarker.getdX() - fadeOutMarker.getdX();
            fadeInMarker.setMax(fadeOutMarker.getdX());
            self.movePlayhead(nextXPos);
            self.updateFadeView();
        });
    }

    public void showFadeMarkers() {
        // Switching to fade mode hides the trim markers, so only the fade markers take drags.
        if (this.trimMode == 1) { return; }
        this.trimMode = 2;
        startMarker.setVisibility(INVISIBLE);
        endMarker.setVisibility(INVISIBLE);
        fadeInMarker.setVisibility(View.VISIBLE);
        fadeOutMarker.setVisibility(View.VISIBLE);
    }

    public void showTrimMarkers() {
        if (this.trimMode == 0) { return; }
        this.trimMode = 0;
        startMarker.setVisibility(View.VISIBLE);
        endMarker.setVisibility(View.VISIBLE);
        fadeInMarker.setVisibility(INVISIBLE);
        fadeOutMarker.setVisibility(INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);
        int markerStartIndex = this.startIndex;

        // This placement runs once after initTrimWithOffsets, because the play area has no width
        // before layout.
        if (markerStartIndex != -1) {

            int markerEndIndex = this.endIndex;
            // An end of -1 means the selection runs to the end of the clip.
            if (markerEndIndex == -1) {
                markerEndIndex = this.durationMs;
            }

            int duration = this.durationMs;
            this.startIndex = -1;

            View parent = this.findViewById(R.id.playarea);
            RelativeLayout startFill = this.findViewById(R.id.filledStartMarker);
            RelativeLayout endFill = this.findViewById(R.id.filledEndMarker);

            float width = parent.getWidth();
            // Example: a 2000 ms start with a 10000 ms duration on a 500 px play area gives 100
            // px.
            float startXpos = (markerStartIndex / (float) duration) * width;
            float endXpos = (markerEndIndex / (float) duration) * width;

            RelativeLayout extendedParent = this.findViewById(R.id.playheadconstraints);
            // The markers live in a wider container centered over the play area. Half the width
            // difference becomes their layoutOffset: 540 and 500 give 20.
            int midOffset = (int) (((float) extendedParent.getWidth() - (float) width) * 0.5f);

            startMarker.layoutOffset = midOffset;
            endMarker.layoutOffset = midOffset;
            startMarker.setdX(startXpos);
            startMarker.setMin(0);
            // The trim bounds are set from each other's initial positions, one marker width apart,
            // so the markers cannot overlap.
            startMarker.setMax(endXpos - startMarker.getWidth()); // keep start marker from covering end marker
            playhead.setTranslationX(startXpos);

            endMarker.setdX(endXpos);
            endMarker.setMin(startXpos + endMarker.getWidth()); // keep end marker from covering start marker
            endMarker.setMax(width);

            RelativeLayout.LayoutParams paramsStart = (RelativeLayout.LayoutParams) startFill.getLayoutParams();
            paramsStart.width = (int) startMarker.getdX();
            startFill.setLayoutParams(paramsStart);

            RelativeLayout.LayoutParams paramsEnd = (RelativeLayout.LayoutParams) endFill.getLayoutParams();
            paramsEnd.width = (int) Math.ceil(parent.getWidth() - endMarker.getdX());
            paramsEnd.setMarginStart((int) endMarker.getdX());
            endFill.setLayoutParams(paramsEnd);

            fadeInMarker.layoutOffset = midOffset;
            fadeOutMarker.layoutOffset = midOffset;

            // The fade offsets are fractions of the duration, converted to pixels and measured
            // inward from each trim marker.
            float startPos = this.startOffset / (float)duration;
            float endPos = this.endOffset / (float)duration;

            fadeInMarker.setdX(startMarker.getdX() + (startPos * width));
            fadeOutMarker.setdX(endMarker.getdX() - (endPos * width));

            fadeInWidth = fadeInMarker.getdX() - startMarker.getdX();
            fadeOutWidth = endMarker.getdX() - fadeOutMarker.getdX();

            fadeInMarker.setMin(startMarker.getdX());
            fadeOutMarker.setMin(fadeInMarker.getdX());
            fadeOutMarker.setMax(endMarker.getdX());
            fadeInMarker.setMax(fadeOutMarker.getdX());

            this.updateFadeView();
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        // The center strip is not disabled here, but movePlayhead ignores its drags while this
        // view is disabled.
        startMarker.setEnabled(enable);
        endMarker.setEnabled(enable);
        fadeInMarker.setEnabled(enable);
        fadeOutMarker.setEnabled(enable);
    }

    public void setPlayheadToTimeIndex(int timeInMs)
    {
        View parent = findViewById(R.id.playarea);
        float width = parent.getWidth();
        // The playhead moves without clamping to the trim range and without notifying the
        // listener.
        float pos = ((float) timeInMs / durationMs) * width;
        playhead.setTranslationX(pos);
    }

    public void setTrimListener(TrimListener listener) {
        this.trimListener = listener;
    }
}
