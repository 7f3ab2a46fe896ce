/*
 * Treats points as the knots of a motion path. onDraw asks BezierSolver for one control-point pair
 * per neighbouring pair of knots and strokes the resulting cubic curve. It then measures that
 * curve and places increments + 1 markers at the distances the timing curve gives. Each setter
 * redraws the view, but adding to points does not by itself trigger a redraw.
 */
package app.motion;

import com.welvilin.stopmotionstudio.painter.RelativePosition;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

// Draws a motion path through its points and one marker per frame, placed by the timing curve.
public class PathCanvas extends View
{
	/**
	 * Holds RelativePosition objects; onDraw casts them, so an element of another type fails
	 * there.
	 */
	public List points = new ArrayList();
	
	private int increments = 10;
	private TimingCurve.Timing timing = TimingCurve.Timing.Linear;
	private final Paint linePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final Paint markerPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	
	
	public PathCanvas(Context context)
	{
		super(context);
		linePaint.setStyle( Paint.Style.STROKE );
		linePaint.setStrokeWidth( 4f );
		setLineColor( "#3498db" );
	}
	
	
	public void setIncrements( int value )
	{
		increments = value;
		invalidate();
	}
	
	
	public void setLineColor( String value )
	{
		linePaint.setColor( Color.parseColor( value ) );
		markerPaint.setColor( Color.parseColor( value ) );
		invalidate();
	}
	
	
	public void setTiming( TimingCurve.Timing value )
	{
		timing = value;
		invalidate();
	}
	
	
	public TimingCurve.Timing getTiming()
	{
		return timing;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		// A path needs two knots; with fewer, nothing is drawn.
		if( points.size() < 2 )
			return;
		
		RelativePosition[] pts = (RelativePosition[]) points.toArray( new RelativePosition[0] );
		List controlPoints = new BezierSolver().computeControlPoints( pts );
		Path path = new Path();
		path.moveTo( pts[0].posX, pts[0].posY );
		for( int i = 1; i < pts.length; i++ )
		{
			// Segment i - 1 bends the curve between knot i - 1 and knot i.
			BezierSolver.CurveSegment segment = (BezierSolver.CurveSegment) controlPoints.get( i - 1 );
			path.cubicTo( segment.first.posX, segment.first.posY, segment.second.posX, segment.second.posY, pts[i].posX, pts[i].posY );
		}
		canvas.drawPath( path, linePaint );
		
		PathMeasure measure = new PathMeasure( path, false );
		TimingCurve curve = new TimingCurve();
		float[] position = new float[2];
		for( int i = 0; i <= increments; i++ )
		{
			// With increments 0, a single marker sits at the start.
			double t = increments > 0 ? i / (double) increments : 0;
			// The marker goes at the path length times the timing value. With EaseIn and 10
			// increments, marker 5 sits a quarter of the way along.
			measure.getPosTan( measure.getLength() * (float) curve.apply( timing, t ), position, null );
			canvas.drawCircle( position[0], position[1], 6f, markerPaint );
		}
	}
}
