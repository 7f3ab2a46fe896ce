package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CAPainterZoomView  extends ZoomGestureView {

    public FrameLayout contentLayout;
    public CAPainterBrushPreview brushPreview;

    public CAPainterZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Scrolling is off; only the transform gestures handled below move the content.
        scrollEnabled = false;
    }

    @Override
    protected void onReset(){
        this.resetTransform();
    }

    /**
     * contentLayout and brushPreview must be assigned before any transform is applied.
     */
    @Override
    protected void applyTransform(float offsetX, float offsetY, float scaleFactor){
        contentLayout.setTranslationX(offsetX);
        contentLayout.setTranslationY(offsetY);
        contentLayout.setScaleX(scaleFactor);
        contentLayout.setScaleY(scaleFactor);

        // The preview is scaled but not moved, so the brush it shows matches the on-canvas size at
        // the current zoom.
        brushPreview.setScaleX(scaleFactor);
        brushPreview.setScaleY(scaleFactor);
    }

    public void setDefaultScaleFactor(float value){
        this.defaultScaleFactor = value;
        // The current scale is set too, so the view starts at the new default.
        this.scaleFactor = value;
    }
}
