/*
 * A filled disc in a fixed colour, centred in the view.
 */
package app.motion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

// The object that travels along a motion path while the path is previewed.
public class PreviewHandle extends View
{
	private final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
	
	
	public PreviewHandle(Context context)
	{
		super(context);
		paint.setColor( Color.parseColor("#007AFF") );
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		// The radius is half the shorter side, so the disc touches that side and stays round in a
		// non-square view.
		canvas.drawCircle( getWidth() * 0.5f, getHeight() * 0.5f, Math.min( getWidth(), getHeight() ) * 0.5f, paint );
	}
}
