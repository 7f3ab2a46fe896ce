/*
 * Draws a round preview of a brush's colour and opacity on top of a normal button face. setBrush
 * replaces the brush and invalidates the view, so onDraw repaints it: first a filled circle in the
 * brush colour with its opacity as alpha, then a thin white ring around it. Both circles are
 * centred horizontally at half the width, and the vertical centre reuses that value, so the
 * preview is centred only when the view is square.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class CAPainterOpacityPreview extends Button {

    // ! The brush to show.
    private Brush brush = new Brush();
    // ! The painter
    private Paint paint = new Paint();

    /**
     * Init view.
     *
     * @param context
     */
    public CAPainterOpacityPreview(Context context) {
        super(context);
    }

    /**
     * Init view.
     *
     * @param context
     * @param attrs
     */
    public CAPainterOpacityPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Init view.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public CAPainterOpacityPreview(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Set currnet brush.
     *
     * @param brush
     */
    public void setBrush(Brush brush) {
        this.brush = brush;
        // Requests a redraw so the new colour and opacity show at once.
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float posX = (float) (this.getWidth() / 2.0f);
        // The vertical centre is taken from the width, which assumes a square view.
        float posY = posX;

        // The fill radius is 90% of half the width less 2 px; for a 100 px view that is (98 / 2) *
        // 0.9 = 44.1 px.
        float radius = (float) ((float) ((this.getWidth() - 2) / 2.0) * 0.9);
        // add fill circle
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(brush.color);
        // This must come after setColor, which also replaces the alpha. Opacity is expected in
        // 0..1 and is truncated: 0.5 gives (int) 127.5 = 127.
        paint.setAlpha((int) ((brush.opacity) * 255));
        paint.setStrokeWidth(0);
        canvas.drawCircle(posX, posY, radius, paint);

        // Add stroke
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        // The ring radius is the centre value less 4 px, 46 px for a 100 px view, so the 2 px
        // stroke encloses the 44.1 px fill.
        canvas.drawCircle(posX, posY, posX - 4, paint);
    }
}
