/*
 * Darkens the two fade regions of the trimmed span with a semi-transparent fill. The trim view
 * sets fadeStartX and fadeEndX relative to this view's left edge and then calls invalidate.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CAFadeView extends View {

    public float fadeStartX;
    public float fadeEndX;

    public CAFadeView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setColor(Color.argb(153,1,1,1));

        Path path = new Path();
        // The path runs along the top edge and returns to the top at fadeStartX and fadeEndX, so
        // the fill covers two wedges: one between the left edge and a curve from the bottom-left
        // corner up to fadeStartX, and a mirrored one on the right ending at fadeEndX.
        path.moveTo(0,0);
        path.lineTo(this.getWidth(),0);
        path.lineTo(this.getWidth(),this.getHeight());
        path.quadTo(this.getWidth(),(float)(this.getHeight()*0.1),this.fadeEndX,0);
        path.lineTo(fadeStartX,0);
        path.quadTo(0,(float)(this.getHeight()*0.1),0,this.getHeight());
        path.lineTo(0,0);

        canvas.drawPath(path,paint);
    }


}
