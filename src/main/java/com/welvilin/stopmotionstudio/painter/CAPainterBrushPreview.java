/*
 * Draws a round preview of a brush: a faint white disc as a backdrop and a filled circle sized and
 * colored from the brush, both centered at (50,50). setBrush swaps in a new brush, redraws, and
 * fades the view out after one second.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CAPainterBrushPreview  extends View {

    private Brush brush = new Brush();
    private Paint paint = new Paint();

    public CAPainterBrushPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius is half the brush size, capped at 50, then scaled by 0.9. Size 10 gives 4.5,
        // and any size of 100 or more gives 45, just inside the backdrop radius of 46.
        float theRealSize = (float)(brush.size / 2.0);
        if(theRealSize > 50.0f){
            theRealSize = 50.0f;
        }
        theRealSize *= 0.90;

        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAlpha(82);

        canvas.drawCircle(50.0f,50.0f,46.0f,paint);

        // An eraser is shown white. Opacity from 0 to 1 maps to alpha from 0 to 255; for example,
        // 0.5 gives 127.
        if(this.brush.type == Brush.BrushType.CABrushTypeEraser){
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(brush.color);
        }
        paint.setAlpha((int)(brush.opacity * 255.0f));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);

        canvas.drawCircle(50.0f,50.0f,theRealSize,paint);
    }

    public void setBrush(Brush brush) {
        this.brush = brush;

        this.invalidate();
        // The view becomes fully visible at once, then fades to transparent after a 1000 ms delay.
        this.setAlpha(1.0f);
        this.animate().setStartDelay(1000).alpha(0.0f).start();
    }

}
