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
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Hashtable;

/**
 * Overlay view that renders an aspect-ratio mask over the preview to crop the output visually.
 *
 * <p>A transparent window in the centre matches the current
 * {@link Project#getAspectRatio()} so the user sees exactly what
 * will be rendered into the movie file.</p>
 *
 * @see Project#isMaskEnabled()
 * @see Project#getAspectRatio()
 */
public class CAPreviewMaskView extends View {

    /**
     * Paint used to draw the mask rectangles (semi-transparent black).
     */
    private final Paint maskPaint = new Paint();

    /**
     * Snapshot of whether masking is currently enabled.
     */
    private boolean maskEnabled;

    /**
     * Snapshot of the current project aspect ratio (width / height).
     */
    private double aspectRatio;

    /**
     * Pre-allocated rects for the four letterbox strips.
     * Layout: [0] bottom, [1] top, [2] left, [3] right.
     * Allocated once to avoid per-frame GC pressure in {@link #onDraw}.
     */
    private final Rect[] maskRects = new Rect[]{
            new Rect(), new Rect(), new Rect(), new Rect()
    };

    /** Project model, set via {@link #setMovie(Project)}. */
    Project movie;

    /**
     * Constructs a new mask view and pre-configures the mask paint colour.
     *
     * @param context application context
     * @param attrs   inflated XML attribute set
     * @see View#View(Context, AttributeSet)
     */
    public CAPreviewMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black with alpha 0xAA (170 of 255), so the masked strips stay partly see-through.
        maskPaint.setColor(Color.parseColor("#AA000000"));
    }

    /**
     * Triggers a redraw of the mask overlay.
     *
     * @see View#invalidate()
     */
    private void refresh() {
        invalidate();
    }

    /**
     * Computes the four letterbox/pillarbox strip rects around the video content
     * area that fits the preview at the given aspect ratio.
     *
     * <p>The rects are written into {@code out}[4]; allocations are left to the caller.</p>
     *
     * @param currentAspectratio target aspect ratio (width / height)
     * @param previewWidth       preview width in pixels
     * @param previewHeight      preview height in pixels
     * @param out                pre-allocated output array
     */
    private static void computeMaskRects(double currentAspectratio, int previewWidth, int previewHeight, Rect[] out) {
        // Compute the size of the video content.
        float ratioA = (float) currentAspectratio / 1.0f;
        // A preview wider than the target ratio gets side strips at full height; otherwise it gets
        // top and bottom strips at full width.
        float ratioB = (float) previewWidth / (float) previewHeight;
        int dh;
        int dw;
        if (ratioB > ratioA) {
            // For example, target 1.5 in a 1000x500 preview gives content 750x500 and side strips
            // 125 wide.
            dw = (int) (previewHeight * ratioA);
            dh = previewHeight;
        } else {
            dw = previewWidth;
            // For example, target 2.0 in an 800x600 preview gives content 800x400 and top and
            // bottom strips 100 high.
            dh = (int) (previewWidth * (1.0f / ratioA));
        }

        // The halving is integer, so an odd leftover pixel stays in the content area. Strips on
        // the unused axis come out empty and draw nothing.
        out[0].set(0, previewHeight - (previewHeight - dh) / 2, previewWidth, previewHeight);
        out[1].set(0, 0, previewWidth, (previewHeight - dh) / 2);
        out[2].set(0, 0, (previewWidth - dw) / 2, previewHeight);
        out[3].set(previewWidth - (previewWidth - dw) / 2, 0, previewWidth, previewHeight);
    }

    /**
     * Renders the full-output mask bitmap at {@code previewsize}, filling the whole area
     * with the background colour and the area outside the aspect ratio with the mask colour.
     *
     * @param currentAspectratio target aspect ratio (width / height)
     * @param previewsize        pixel dimensions of the output bitmap
     * @param maskcolor          colour for the masked-off border strips
     * @param backgroundcolor    colour filling the whole bitmap beneath the strips
     * @return rendered mask bitmap
     */
    public static Bitmap renderMask(double currentAspectratio, SizeD previewsize, int maskcolor, int backgroundcolor) {

        // Get size
        int previewWidth = (int) previewsize.getWidth();
        int previewHeight = (int) previewsize.getHeight();

        // Create renderer
        Bitmap dstBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Draw background
        RectF dst = new RectF(0, 0, previewWidth, previewHeight);
        // The background must fill the bitmap before the strips are drawn over it.
        paint.setColor(backgroundcolor);
        canvas.drawRect(dst, paint);

        // Draw mask
        paint.setColor(maskcolor);
        // Local rects are needed because this static method cannot reach the view's maskRects.
        Rect[] masks = new Rect[]{new Rect(), new Rect(), new Rect(), new Rect()};
        computeMaskRects(currentAspectratio, previewWidth, previewHeight, masks);
        for (Rect r : masks) {
            canvas.drawRect(r, paint);
        }

        return dstBitmap;
    }

    /**
     * Unregisters broadcast receivers to prevent leaks.
     *
     * @see LocalBroadcaster#removeObservers(Object, Context)
     */
    public void stopObserving() {
        LocalBroadcaster.removeObservers(this, this.getContext());
    }

    /**
     * Binds the view to {@code aMovie} and registers for mask-change broadcasts.
     *
     * @param aMovie the project model
     */
    public void setMovie(Project aMovie) {
        movie = aMovie;

        LocalBroadcaster.addObserver(this, getContext(), "NotificationDidChangeMask", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable<String, Object> data = (Hashtable<String, Object>) intent.getSerializableExtra("USER_DATA");
                if (data != null) {
                    // The payload must hold a Boolean MASK and a Double ASPECTRATIO, or unboxing
                    // throws.
                    maskEnabled = (boolean) data.get("MASK");
                    aspectRatio = (double) data.get("ASPECTRATIO");
                } else {
                    // Without a payload, both values are re-read from the project.
                    maskEnabled = movie.isMaskEnabled();
                    aspectRatio = movie.getAspectRatio();
                }

                refresh();
            }
        });

        // Get value.
        maskEnabled = movie.isMaskEnabled();
        aspectRatio = movie.getAspectRatio();
        refresh();
    }

    /**
     * Draws the four mask strips onto the canvas when {@link #maskEnabled} is {@code true}.
     *
     * @param canvas target canvas
     * @see #refresh()
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The size guard keeps the ratio division in computeMaskRects away from a zero height
        // before layout.
        if (maskEnabled && getWidth() > 0 && getHeight() > 0) {
            // Recomputed on each draw from the current size, so resizes need no extra handling.
            computeMaskRects(aspectRatio, getWidth(), getHeight(), maskRects);
            for (Rect r : maskRects) {
                canvas.drawRect(r, maskPaint);
            }
        }
    }
}
