/*
 * A full-screen color pipette: show() places this view in a full-screen dialog. Attaching it to
 * that window captures the host activity's window into a bitmap, shows that bitmap unscaled in an
 * ImageView and adds a PipetteCursor above it. Touches read the pixel under the finger from the
 * captured bitmap, not from the live screen. Down and move drag the cursor, and any other action
 * reports the color to the listener and dismisses the dialog. The view's context must be an
 * Activity, because onAttachedToWindow casts it to one.
 */
package com.welvilin.stopmotionstudio.ui.colorpicker;

import app.core.DeviceInfo;
import app.core.DebugLog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ColorPipetteView extends FrameLayout {
    public ColorPipetteView(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Draws the view's current content into a new ARGB_8888 bitmap of the same size. A view with
     * zero width or height makes createBitmap throw.
     */
    public Bitmap captureView(@NonNull View view) {
        Bitmap bitmap = Bitmap.createBitmap(
                view.getWidth(),
                view.getHeight(),
                Bitmap.Config.ARGB_8888
        );

        view.draw(new Canvas(bitmap));

        return bitmap;
    }

    public void show() {
        dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Setting this view as the dialog's content attaches it to a window, which runs
        // onAttachedToWindow and takes the screenshot.
        dialog.setContentView(this);
        dialog.show();

        // Yellow shows wherever the screenshot does not cover this view.
        setBackgroundColor(Color.YELLOW);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Captures the activity's window behind the dialog, not the dialog itself.
        screenshot = captureView(((Activity) getContext()).getWindow().getDecorView().getRootView());

        final ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(screenshot);
        // CENTER with the ImageView sized to the bitmap gives a 1:1 mapping, so onTouchEvent can
        // use touch coordinates directly as bitmap coordinates.
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        addView(imageView);

        // addView has just given the child default layout params, so their size fields can be set
        // here.
        imageView.getLayoutParams().width = screenshot.getWidth();
        imageView.getLayoutParams().height = screenshot.getHeight();

        pipetteCursor = new PipetteCursor(getContext());
        addView(pipetteCursor);

        // The cursor is a 100dp square, first placed 200dp in from the top-left.
        pipetteCursor.getLayoutParams().width = DeviceInfo.dpToPx(100);
        pipetteCursor.getLayoutParams().height = DeviceInfo.dpToPx(100);
        pipetteCursor.setTranslationX(DeviceInfo.dpToPx(200));
        pipetteCursor.setTranslationY(DeviceInfo.dpToPx(200));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && right > 0 && screenshot == null) {
            DebugLog.log("CAColorPipette - 91 - bitmap is null.");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int rawX = (int) event.getX();
        int rawY = (int) event.getY();
        // Clamps into the bitmap because getPixel throws outside it. With a width of 1080, x = -5
        // becomes 0 and x = 1200 becomes 1079.
        int xOnBitmap = Math.min(Math.max(0, rawX), screenshot.getWidth() - 1);
        int yOnBitmap = Math.min(Math.max(0, rawY), screenshot.getHeight() - 1);
        int pickedColor = screenshot.getPixel(xOnBitmap, yOnBitmap);
        // getAction keeps the pointer index bits, so a second finger's pointer events also take
        // the reporting branch.
        int action = event.getAction();

        // Down and move only preview the color. Any other action, up or cancel, reports the color
        // and dismisses the dialog.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Move the cursor to the touched point.
            pipetteCursor.placeAt(xOnBitmap, yOnBitmap, pickedColor);
        } else {
            // Report the picked color and dismiss.
            if (colorPipetteListener != null)
                colorPipetteListener.onColorPicked(pickedColor);
            dialog.dismiss();
        }

        // Consuming every event, including DOWN, keeps the MOVE and UP events of the gesture
        // coming to this view.
        return true;
    }

    public interface ColorPipetteListener {
        void onColorPicked(int color);
    }

    public void setColorPipetteListener(ColorPipetteListener listener) {
        this.colorPipetteListener = listener;
    }

    /**
     * When null, lifting the finger only dismisses the dialog.
     */
    private ColorPipetteListener colorPipetteListener;

    Bitmap screenshot;
    PipetteCursor pipetteCursor;
    private Dialog dialog;

    /**
     * Draws concentric rings inside its own bounds, with an outer band in the picked color.
     */
    static class PipetteCursor extends View {

        public PipetteCursor(@NonNull Context context) {
            super(context);
        }

        /**
         * Stays white until the first placeAt.
         */
        private int color = Color.WHITE;
        private final Paint paint = new Paint();

        /**
         * Centers the cursor on (x, y), then clamps it so it stays inside the parent. With a 300px
         * cursor and a 1080px-wide parent, x = 50 gives 50 - 150 = -100, clamped to 0. x = 1050
         * gives 900, clamped to 780.
         */
        public void placeAt(float x, float y, int color) {
            View parent = (View) getParent();
            x -= getWidth() * 0.5f;
            y -= getHeight() * 0.5f;
            x = Math.min(Math.max(0, x), parent.getWidth() - getWidth());
            y = Math.min(Math.max(0, y), parent.getHeight() - getHeight());

            setTranslationX(x);
            setTranslationY(y);

            setColor(color);
        }

        public void setColor(int color) {
            this.color = color;
            // invalidate schedules onDraw so the band shows the new color.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // All rings use the smaller side, so they fit a square anchored at the top-left.
            float minDimension = Math.min(getWidth(), getHeight());

            // Each ring is drawn as a wide white stroke with a thin black stroke on top, so it
            // stays visible on light and dark pixels.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(minDimension * 0.02f);
            canvas.drawCircle(minDimension * 0.5f, minDimension * 0.5f, minDimension * 0.05f, paint);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(minDimension * 0.01f);
            canvas.drawCircle(minDimension * 0.5f, minDimension * 0.5f, minDimension * 0.05f, paint);

            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(minDimension * 0.05f);
            canvas.drawCircle(minDimension * 0.5f, minDimension * 0.5f, minDimension * 0.35f, paint);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(minDimension * 0.01f);
            canvas.drawCircle(minDimension * 0.5f, minDimension * 0.5f, minDimension * 0.35f, paint);

            // The band has radius 0.4 and stroke 0.1, so it spans 0.35 to 0.45 of the smaller
            // side. For 300px that is 105 to 135, inside the 150px half-width.
            paint.setColor(color);
            paint.setStrokeWidth(minDimension * 0.1f);
            canvas.drawCircle(minDimension * 0.5f, minDimension * 0.5f, minDimension * 0.4f, paint);
        }
    }
}
