package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ruler cell with a center line three quarters high, edge lines a quarter high, and ten ticks at
 * tenths of the width, each a tenth high.
 */
public class CASliderCaruselCell extends View {

    /**
     * Indicate if the left part of the cell should be left unpainted
     */
    public boolean leftDisabled;

    /**
     * Indicate if the right part of the cell should be left unpainted
     */
    public boolean rightDisabled;

    public CASliderCaruselCell(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Borde.
        Paint pincel = new Paint();
        pincel.setStrokeWidth(1f);// define un ancho
        // android constantes para pintar las rallas.
        pincel.setColor(Color.WHITE);
        // pintar izquierda.
        if (!leftDisabled)
            canvas.drawLine(0, 0, 0, canvas.getHeight() * 0.25f, pincel);
        canvas.drawLine(canvas.getWidth() * 0.5f, 0, canvas.getWidth() * 0.5f, canvas.getHeight() * 0.75f, pincel);
        // pintar derecha.
        if (!rightDisabled)
            canvas.drawLine(canvas.getWidth(), 0, canvas.getWidth(), canvas.getHeight() * 0.25f, pincel);

        // pintar rallas del centro.
        float c = canvas.getWidth() / 10.0f;

        // Ticks 1–4 lie left of center and 6–10 right of it, with tick 10 on the right edge. Tick
        // 5 at the center is always drawn. A width of 200 gives a tick every 20px.
        for (int i = 1; i < 11; i++) {
            // skip disabled
            if (leftDisabled && i < 5)
                continue;
            if (rightDisabled && i > 5)
                continue;
            canvas.drawLine(c * i, 0, c * i, canvas.getHeight() * 0.1f, pincel);
        }
    }
}
