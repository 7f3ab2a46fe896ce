/*
 * Zoomable layout for the painter canvas. Each transform from ZoomableLayout is copied onto
 * contentLayout as translation and scale, and onto brushPreview as scale only, so the preview
 * grows with zoom but does not move. Both public fields must be assigned before the first
 * transform. A double tap calls reset.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CAPainterZoomView  extends ZoomableLayout {

    public FrameLayout contentLayout;
    public CAPainterBrushPreview brushPreview;

    public CAPainterZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Viewport pans and zooms are not pushed onto the painter's undo stack.
        animated = false;
    }

    @Override
    protected void onDoubleTap(){
        this.reset();
    }

    @Override
    protected void onTransform(float offsetX, float offsetY, float scaleFactor){
        contentLayout.setTranslationX(offsetX);
        contentLayout.setTranslationY(offsetY);
        contentLayout.setScaleX(scaleFactor);
        contentLayout.setScaleY(scaleFactor);

        brushPreview.setScaleX(scaleFactor);
        brushPreview.setScaleY(scaleFactor);
    }

    /**
     * Updates defaultScale and scale together. No transform is applied to the child views here.
     */
    public void setDefaultScaleFactor(float value){
        this.defaultScale = value;
        this.scale = value;
    }
}
