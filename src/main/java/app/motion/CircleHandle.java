package app.motion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

// A circular handle marking a point of a motion path.
public class CircleHandle extends View
{
	Paint accentPaint;
	Paint borderPaint;

	
	public CircleHandle(Context context)
	{
		super(context);
		initPaints();
	}

	
	private void initPaints()
	{	
		// Tinted blue - the inner circle
		accentPaint = new Paint();
		accentPaint.setColor(Color.parseColor("#007AFF"));
		
		// White - the larger circle drawn behind, acting as a border
		borderPaint = new Paint();
		borderPaint.setColor(Color.WHITE);
	}
	
	
	@Override
	protected void dispatchDraw(Canvas canvas) 
	{
		super.dispatchDraw(canvas);
	    // The 15px white circle is drawn first. The 10px accent circle on top leaves a 5px white
	    // ring. Radii are raw pixels, so the view needs at least 30px per side to show the whole
	    // border.
	    canvas.drawCircle ( getWidth() * 0.5f, getHeight() * 0.5f, 15f, borderPaint );
	    canvas.drawCircle ( getWidth() * 0.5f, getHeight() * 0.5f, 10f, accentPaint );
	}
}
