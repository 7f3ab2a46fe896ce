/*
 * Seek bar from 0 to 255 whose track is a horizontal gradient between two colors, with a white
 * round thumb. The progress drawable is made transparent so only the gradient shows. The gradient
 * is rebuilt whenever the colors change or the layout changes, since its corner radius depends on
 * the height.
 */
package com.welvilin.stopmotionstudio.ui.colorpicker;

import app.core.DeviceInfo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class CAColorSlider extends AppCompatSeekBar {

    private int startColor = Color.BLACK;
    private int endColor = Color.BLUE;

    public CAColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setMax(255);
    }

    private void updateBackground() {

        int[] colors = new int[2];
        colors[0] = startColor;
        colors[1] = endColor;

        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, colors);

        // Half the height gives rounded ends. Before the first layout the height is 0, so onLayout
        // rebuilds the gradient once the view has a size.
        drawable.setCornerRadius(getHeight() * 0.5f);
        this.setBackground(drawable);
    }

    public void setColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;

        updateBackground();
    }

    // notification that we are attachecd to a window.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The drawables set here on attach replace any progress drawable or thumb given in XML.
        this.setMax(255);
        this.setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));

        ShapeDrawable mShapeDrawable = new ShapeDrawable(new OvalShape());
        mShapeDrawable.getPaint().setStrokeWidth(10);
        mShapeDrawable.getPaint().setColor(Color.WHITE);
        // The thumb is 30 dp across, converted to pixels.
        mShapeDrawable.setIntrinsicHeight(DeviceInfo.dpToPx(30));
        mShapeDrawable.setIntrinsicWidth(DeviceInfo.dpToPx(30));

        this.setThumb(mShapeDrawable);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(changed) {
            updateBackground();
        }
    }
}
