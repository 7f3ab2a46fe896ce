/*
 * Draws a hue and saturation disc, cached as a bitmap, with a ring marker at the current colour,
 * and updates hue and saturation from touches. The colour lives in the hsv array: setColor fills
 * all three components, touches rewrite only hue and saturation, and getColor rebuilds a colour
 * from the array. The cached bitmap is dropped on resize and rebuilt on the next draw.
 */
package com.welvilin.stopmotionstudio.ui.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * HSV colour wheel: the angle around the centre is the hue, the distance from it the saturation.
 * The value (brightness) of the colour that was set is kept.
 */
public class ColorWheelView extends View {

    private final float[] hsv = new float[] {0f, 0f, 1f};
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap wheel;

    public ColorWheelView(Context context) {
        this(context, null);
    }

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3f);
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    private float radius() {
        // The radius is half the smaller side minus a 4-pixel margin, so a 200 by 300 view gives
        // 96.
        return Math.min(getWidth(), getHeight()) * 0.5f - 4f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        wheel = null;
    }

    private Bitmap renderWheel() {
        int size = Math.max(1, (int) (radius() * 2));
        int[] pixels = new int[size * size];
        float r = size * 0.5f;
        // Brightness stays at 1, so the disc shows full-brightness colours whatever value the
        // current colour has.
        float[] pixel = new float[] {0f, 0f, 1f};
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double dx = x - r;
                double dy = y - r;
                double d = Math.hypot(dx, dy);
                // Pixels outside the circle stay 0, which is transparent, so the square bitmap
                // shows as a disc.
                if (d <= r) {
                    // Screen y grows downward, so hue runs clockwise: a pixel straight below the
                    // centre has hue 90.
                    pixel[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
                    pixel[1] = (float) (d / r);
                    pixels[y * size + x] = Color.HSVToColor(pixel);
                }
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = radius();
        if (r <= 0) {
            return;
        }
        if (wheel == null) {
            wheel = renderWheel();
        }
        float cx = getWidth() * 0.5f;
        float cy = getHeight() * 0.5f;
        canvas.drawBitmap(wheel, cx - r, cy - r, null);
        double angle = Math.toRadians(hsv[0]);
        // The marker is black on bright colours and white on dark ones.
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        // The marker uses the same angle convention as the wheel, so it sits on the pixel whose
        // hue and saturation match.
        canvas.drawCircle(cx + (float) (Math.cos(angle) * hsv[1] * r), cy + (float) (Math.sin(angle) * hsv[1] * r), 8f, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float r = radius();
        if (r <= 0) {
            return false;
        }
        double dx = event.getX() - getWidth() * 0.5f;
        double dy = event.getY() - getHeight() * 0.5f;
        hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        // A touch outside the disc clamps to saturation 1 on its edge. Every action, whether down,
        // move or up, updates the colour, and callers read the result through getColor.
        hsv[1] = (float) Math.min(1.0, Math.hypot(dx, dy) / r);
        invalidate();
        return true;
    }
}
