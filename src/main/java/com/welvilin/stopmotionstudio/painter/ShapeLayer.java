/*
 * A TextLayer preset to a single "(" glyph at size 50 in a fixed font, and saved under the Shape
 * layer type. applyDefaults runs last, after the text, size and font are set.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.SizeD;

import android.content.Context;

/**
 * Text layer that draws "(" in the CarrBalloons font at size 50 and reports itself as a Shape
 * layer.
 */
public class ShapeLayer extends TextLayer {

    public ShapeLayer(Context context, SizeD locationSize) {
        super(context, locationSize);
        this.setText("(");
        this.setTextFontSize(50);
        this.setTextFont("CarrBalloons");
        applyDefaults();
    }

    /**
     * Empty override, so no text layout step runs for this layer.
     */
    @Override
    protected void updateTextLayout() {
    }

    @Override
    public PainterLayer.LayerType getPainterLayerType() {
        return PainterLayer.LayerType.Shape;
    }


}
