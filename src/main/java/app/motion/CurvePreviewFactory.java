/*
 * Samples the curve at 51 evenly spaced times and joins the samples into one stroked path on a
 * transparent bitmap of the requested size.
 */
package app.motion;

import app.core.SizeD;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

// Draws the graph of a timing curve (time across, path covered upwards) as a white line.
public class CurvePreviewFactory
{
	private final TimingCurve curve = new TimingCurve();
	
	
	public Bitmap createPreview( TimingCurve.Timing timing, SizeD size )
	{
		int width = (int) size.getWidth();
		int height = (int) size.getHeight();
		Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );
		
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		paint.setColor( Color.WHITE );
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeWidth( 3f );
		
		float padding = 10f;
		float w = width - 2 * padding;
		// A 10-pixel margin on each side keeps the 3-pixel stroke inside the bitmap.
		float h = height - 2 * padding;
		Path path = new Path();
		for( int i = 0; i <= 50; i++ )
		{
			double t = i / 50.0;
			float x = padding + (float) t * w;
			// Canvas y grows downward, so progress is subtracted from the bottom. For 100x60 and
			// linear timing, t=0.5 gives x=50 and y=30.
			float y = padding + h - (float) curve.apply( timing, t ) * h;
			if( i == 0 )
				path.moveTo( x, y );
			else
				path.lineTo( x, y );
		}
		canvas.drawPath( path, paint );
		return bitmap;
	}
}
