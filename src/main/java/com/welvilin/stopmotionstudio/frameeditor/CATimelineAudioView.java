package com.welvilin.stopmotionstudio.frameeditor;

import waveform.WaveformRenderer;

import app.core.DeviceInfo;
import app.core.SizeD;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import audio.AudioClip;
import audio.AudioFileInspector;

/**
 * Waveform visualisation view for the timeline audio track.
 *
 * <p>Renders a static waveform bitmap produced by
 * {@link WaveformRenderer} and overlays coloured dots at each clip position.</p>
 *
 * <p>Dot colours by audio type:</p>
 * <ul>
 *   <li>BackgroundMusic - light purple</li>
 *   <li>Recording - green</li>
 *   <li>any other type - light blue</li>
 * </ul>
 */
public class CATimelineAudioView extends View {

    /**
     * Paint object reused for all drawing operations in {@link #onDraw}.
     */
    private final Paint paint = new Paint();

    /**
     * Rendered waveform bitmap, or {@code null} if audio is missing.
     */
    private Bitmap waveform;

    /**
     * Logical &lt;position, clip&gt; pairs for rendering dot markers.
     */
    private List<Segment> segments;

    /**
     * Constructs a new audio timeline view with no waveform or segment data.
     *
     * @param context application context
     * @param attrs   inflated XML attribute set
     * @see View#View(Context, AttributeSet)
     */
    public CATimelineAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Updates the displayed segments and regenerates the waveform bitmap.
     *
     * <p>Positions in {@code clips} are scaled by {@code frameWithPixel} to convert
     * the clips' time offsets to dp offsets.  The waveform bitmap is regenerated
     * only when the view has been laid out (non-zero width/height); it is cleared when
     * no audio file exists.</p>
     *
     * @param clips         all audio clips on the timeline
     * @param frameWithPixel dp per millisecond; converts clip offsets (ms) to dp x-offsets
     * @see WaveformRenderer#render(SizeD, int, int, int)
     */
    public void setSegments(List<AudioClip> clips, double frameWithPixel) {
        List<Segment> segments = new ArrayList<Segment>();

        for (AudioClip clip : clips) {
            // Scaled and truncated to int, e.g. layer 1000 ms at 0.132 dp per ms gives 132.
            int pos = (int)(clip.getLayer() * frameWithPixel);
            segments.add(new Segment(pos, clip));
        }

        // Segments are replaced even before layout; the waveform is only regenerated once the size
        // is known.
        this.segments = segments;

        if (this.getWidth() > 0 && this.getHeight() > 0) {
            WaveformRenderer waveformRenderer = new WaveformRenderer(this.getContext(), null);
            // Zero padding lets the waveform span the whole view.
            waveformRenderer.padding = 0;
            AudioFileInspector audioFileInspector = new AudioFileInspector();
            String cacheDir = audioFileInspector.getCacheDirectory();
            // One fixed file in the cache directory serves all clips.
            File audiofile = new File(cacheDir, "audio.wav");
            if (audiofile.exists()) {
                waveformRenderer.load(audiofile);
                // Sized to the view at this call; a later resize is not re-rendered until
                // setSegments runs again.
                waveform = waveformRenderer.render(new SizeD(this.getWidth(),this.getHeight()),Color.GRAY,Color.GRAY,0);
            } else {
                // A missing file clears any earlier waveform.
                waveform = null;
            }
        }

    }

    /**
     * Draws the cached waveform bitmap and then overlays dot markers.
     *
     * <p>Each segment is rendered as a filled circle of radius 3 at its
     * {@code position}, converted via {@link DeviceInfo#dpToPx(int)}.
     * Colour is selected by the clip's type.</p>
     *
     * @param canvas target canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw waveform.
        if (waveform != null) {
            canvas.drawBitmap(waveform, 0f, 0f, paint);
        }

        // Draw dots.
        paint.setStyle(Paint.Style.FILL);
        if (segments != null) {
            for (Segment segment : segments) {
                AudioClip clip = segment.clip;
                switch(clip.getType()) {
                    case Recording: {
                        paint.setColor(Color.parseColor("#30d158"));
                    }
                    break;
                    case BackgroundMusic: {
                        paint.setColor(Color.parseColor("#bf5af2"));
                    }
                    break;
                    default: {
                        paint.setColor(Color.parseColor("#64d2ff"));
                    }
                    break;
                }
                // Position is converted as dp, so x = dp(position) + dp(3) / 2; y is fixed at
                // dp(8) and the radius is dp(3).
                canvas.drawCircle((float)DeviceInfo.dpToPx(segment.position) + (float)DeviceInfo.dpToPx(3) / 2.0f,DeviceInfo.dpToPx(8), DeviceInfo.dpToPx(3), paint);
            }
        }

    }

    /**
     * Pairs a dp x-position with the {@link AudioClip} presented at that position.
     */
    private static class Segment {
        /** x-offset in dp derived from {@link AudioClip#getLayer()} and the dp-per-ms scale factor. */
        int position;

        /** The underlying clip model entity. */
        AudioClip clip;

        /**
         * Constructs a segment mapping {@code p} to {@code aClip}.
         *
         * @param p     pixel x-offset
         * @param aClip associated clip
         */
        public Segment(int p, AudioClip aClip) {
            super();
            position = p;
            clip = aClip;
        }
    }
}
