package com.welvilin.stopmotionstudio.frameeditor;

import app.project.Project;

import app.core.LocalBroadcaster;
import app.core.SizeD;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Hashtable;

/**
 * Overlay view that renders fade-in/fade-out transitions on top of the preview.
 *
 * <p>When the playhead sits within the fade-in or fade-out region of the timeline
 * this view draws a fade or wipe overlay over the preview image.</p>
 */
public class CAPreviewFadeView extends FrameLayout {

    /**
     * Reusable paint object for drawing the fade overlay.
     */
    private final Paint paint = new Paint();

    /**
     * Pre-computed fade bitmap drawn in {@link #onDraw(Canvas)}.
     */
    private Bitmap fadeBitmap;

    /** Project model, set via {@link #setMovie(Project)}. */
    Project movie;

    /**
     * Constructs a new fade overlay and clears the background.
     *
     * @param context application context
     * @param attrs   inflated XML attribute set
     */
    public CAPreviewFadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Setting any background, even a transparent one, clears the ViewGroup skip-draw flag so
        // that onDraw below is called; the colour adds nothing visible.
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Static utility that computes a fade bitmap for the given project state
     * without allocating a view instance.
     *
     * @param aMovie         the project model
     * @param previewSize    pixel dimensions of the preview area
     * @param currentFrame   index of the frame being displayed
     * @param numberOfFrames total number of frames in the project
     * @return fade bitmap, or {@code null} if no fade is active at {@code currentFrame}
     */
    public static Bitmap computeFade(Project aMovie, SizeD previewSize, int currentFrame, int numberOfFrames) {

        // Get fade length
        if (aMovie.getFadeInEffect() == 0 && aMovie.getFadeOutEffect() == 0)
        {
            // With no effect on either end there is no overlay, whatever the frame.
            return null;
        }
        int fade = aMovie.getFadeLength();

        // Capped to a third of the frame count
        int visibleInAnim = fade * 2;
        int visibleOutAnim = fade * 2;
        // The doubled fade length is capped at a third of the last frame index, e.g. 31 frames
        // gives (31 - 1) / 3 = 10, so a fade of 8 (16) becomes 10.
        if (visibleInAnim > (numberOfFrames - 1) / 3)
        {
            visibleInAnim = (numberOfFrames - 1) / 3;
        }
        if (visibleOutAnim > (numberOfFrames - 1) / 3)
        {
            visibleOutAnim = (numberOfFrames - 1) / 3;
        }

        // Calculate fade factor
        int fadeEffect = aMovie.getFadeInEffect();
        // -1 marks a frame outside both regions; renderFade returns null for exactly this value.
        float fadeInOrOutAlpha = -1.0f;
        if (currentFrame <= visibleInAnim)
        {
            // Rises from 0 at the first frame to 1 at the region's end, e.g. frame 5 of a 10-frame
            // region gives 0.5.
            fadeInOrOutAlpha = (float) currentFrame / (float) visibleInAnim;
        }
        // Checked after the fade-in test, so where both match, the fade-out alpha and effect are
        // used.
        if (currentFrame > (numberOfFrames - 1) - visibleOutAnim)
        {
            // Falls to 0 at the last frame, e.g. 31 frames with a 10-frame region at frame 28
            // gives (30 - 28) / 10 = 0.2.
            fadeInOrOutAlpha = (((float) (numberOfFrames - 1) - (float) currentFrame) / (float) visibleOutAnim);
            fadeEffect = aMovie.getFadeOutEffect();
        }

        // Render fade layer
        return renderFade(previewSize, fadeInOrOutAlpha, fadeEffect);
    }

    /**
     * Renders a single-frame fade overlay bitmap at the given progress and effect type.
     *
     * @param previewsize      pixel dimensions of the output bitmap
     * @param fadeInOrOutAlpha fade progress, 0 covers the preview fully and 1 leaves it clear;
     *                         {@code -1} returns {@code null}
     * @param fadeEffectType   effect type (1 to 9); other values give an empty bitmap
     * @return rendered fade bitmap, or {@code null} if {@code fadeInOrOutAlpha == -1}
     */
    public static Bitmap renderFade(SizeD previewsize, float fadeInOrOutAlpha, int fadeEffectType) {
        // An exact comparison works because computeFade assigns the literal -1 as its sentinel.
        if (fadeInOrOutAlpha == -1.0f) {
            return null;
        }
        // reverseAlpha is the coverage: 1 hides the preview fully and 0 leaves it clear.
        float reverseAlpha = 1.0f - fadeInOrOutAlpha;
        // Scales coverage to a paint alpha, e.g. 0.5 gives 128.
        int savedAlpha = Math.min(255, (int) (256.0 * reverseAlpha));

        // Get size
        int width = (int) previewsize.getWidth();
        int height = (int) previewsize.getHeight();

        // Create renderer
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        switch (fadeEffectType) {
            case 1: {
                // Fade to black
                paint.setColor(Color.BLACK);
                // Set after setColor because setColor also replaces the alpha channel.
                paint.setAlpha(savedAlpha);
                Rect r1 = new Rect(0, 0, width, height);
                canvas.drawRect(r1, paint);
                break;
            }
            case 2: {
                // Fade to white
                paint.setColor(Color.WHITE);
                paint.setAlpha(savedAlpha);
                Rect r1 = new Rect(0, 0, width, height);
                canvas.drawRect(r1, paint);
                break;
            }
            case 3: {
                // Black circle from the centre
                paint.setColor(Color.BLACK);
                // The radius scales with width only, e.g. width 400 at coverage 0.5 gives radius
                // 200 from the centre.
                canvas.drawCircle((float)(width * 0.5), (float)(height * 0.5), width * reverseAlpha, paint);
                break;
            }
            case 4: {
                // Top and bottom bars meeting in the middle
                paint.setColor(Color.BLACK);
                // Each bar covers coverage times half the height; with height 400 and coverage
                // 0.25 the bars span 0 to 50 and 350 to 400, meeting at 200 when coverage is 1.
                Rect r1 = new Rect(0, 0, width, (int)((height * 0.5) * reverseAlpha));
                canvas.drawRect(r1, paint);
                // h/2 + (1 - r) * h/2 equals h - r * h/2, which mirrors the top bar.
                Rect r2 = new Rect(0, (int)(height * 0.5 + (1.0f - reverseAlpha) * (height * 0.5)), width, height);
                canvas.drawRect(r2, paint);
                break;
            }
            case 5: {
                // Left and right bars meeting in the middle
                paint.setColor(Color.BLACK);
                Rect r1 = new Rect(0, 0, (int)((width * 0.5) * reverseAlpha), height);
                canvas.drawRect(r1, paint);
                Rect r2 = new Rect((int)(width * 0.5 + (1.0f - reverseAlpha) * (width * 0.5)), 0, width, height);
                canvas.drawRect(r2, paint);
                break;
            }
            case 6: {
                // Bar anchored at the left edge
                paint.setColor(Color.BLACK);
                // width - (1 - r) * width equals r * width, e.g. width 400 at coverage 0.25 gives
                // a 100-pixel bar.
                Rect r1 = new Rect(0, 0, (int)(width - (1.0f - reverseAlpha) * width), height);
                canvas.drawRect(r1, paint);
                break;
            }
            case 7: {
                // Bar anchored at the right edge
                paint.setColor(Color.BLACK);
                // Starting at (1 - r) * width leaves a bar r * width wide at the right edge.
                Rect r1 = new Rect((int)(width * (1.0f - reverseAlpha)), 0, width, height);
                canvas.drawRect(r1, paint);
                break;
            }
            case 8: {
                // Bar anchored at the top edge
                paint.setColor(Color.BLACK);
                Rect r1 = new Rect(0, 0, width, (int)(height - (1.0f - reverseAlpha) * height));
                canvas.drawRect(r1, paint);
                break;
            }
            case 9: {
                // Bar anchored at the bottom edge
                paint.setColor(Color.BLACK);
                Rect r1 = new Rect(0, (int)(height * (1.0f - reverseAlpha)), width, height);
                canvas.drawRect(r1, paint);
                break;
            }
            // Effect 0 and any unlisted value return a fully transparent bitmap of the full size.
            default: {
                break;
            }
        }

        return bitmap;
    }

    /**
     * Unregisters broadcast receivers to prevent leaks.
     *
     * @see LocalBroadcaster#removeObservers(Object, Context)
     */
    public void stopObserving() {
        LocalBroadcaster.removeObservers(this, getContext());
    }

    /**
     * Binds the view to {@code aMovie} and registers for playhead-movement broadcasts
     * to update the fade state.
     *
     * @param aMovie the project model
     */
    public void setMovie(Project aMovie) {
        movie = aMovie;

        // Observe timeline moved
        LocalBroadcaster.addObserver(this, this.getContext(), "NotificationDidMovePlayhead", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable<String, Object> data = (Hashtable<String, Object>) intent.getSerializableExtra("USER_DATA");
                if (data.containsKey("EXPANDED_INDEX") == true)
                {
                    int index = (int)data.get("EXPANDED_INDEX");
                    // EXPANDED_TOTAL_FRAMES is expected whenever EXPANDED_INDEX is present; both
                    // are unboxed from Integer.
                    int totalF = (int)data.get("EXPANDED_TOTAL_FRAMES");
                    updateFade(index, totalF);
                    invalidate();
                    // Restores visibility, because the stop-playing and no-index paths leave the
                    // alpha at 0.
                    setAlpha(1.0f);
                }
                else
                {
                    // Hides the overlay without clearing fadeBitmap.
                    setAlpha(0.0f);
                }
            }
        });

        // Observe playback stopped
        LocalBroadcaster.addObserver(this, this.getContext(), "NotificationDidStopPlaying", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only hides the overlay; the next playhead event recomputes the bitmap and shows
                // it again.
                setAlpha(0.0f);
            }
        });
    }

    /**
     * Recomputes {@link #fadeBitmap} for the given playhead position.
     *
     * @param currentFrame   index of the frame being displayed
     * @param numberOfFrames total number of frames in the project
     */
    void updateFade(int currentFrame, int numberOfFrames) {

        // Get fade length
        if (movie.getFadeInEffect() == 0 && movie.getFadeOutEffect() == 0)
        {
            fadeBitmap = null;
            this.setAlpha(0.0f);
            return;
        }

        // A new bitmap is allocated for each playhead move, sized to the view at that moment.
        fadeBitmap = computeFade(movie, new SizeD(this.getWidth(), this.getHeight()), currentFrame, numberOfFrames);
    }

    /**
     * Draws the pre-computed fade bitmap onto the canvas, if one is active.
     *
     * @param canvas target canvas
     * @see #updateFade(int, int)
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (fadeBitmap != null) {
            // Drawn unscaled at the origin, so it matches the view only at the size it was
            // computed for.
            canvas.drawBitmap(fadeBitmap, 0, 0, paint);
        }
    }
}
