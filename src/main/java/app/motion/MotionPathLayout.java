/*
 * Puts a full-size PathCanvas, five draggable CircleHandle views and a hidden PreviewHandle into
 * one RelativeLayout. A touch that lands near a handle starts a drag, and each accepted move
 * rebuilds the list of handle centres and redraws the canvas with it. animatePath turns those
 * centres into cubic Bezier segments through BezierSolver and moves the preview along the curve
 * for one second, hiding the handles while it runs. The points list is the same object the canvas
 * draws from, so it must be rebuilt in place through syncPoints.
 */
package app.motion;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.painter.RelativePosition;

import java.util.ArrayList;
import java.util.List;

// A view that manages a user-defined motion path.
public class MotionPathLayout extends RelativeLayout 
{
	/**
	 * Offset from the touch point to the dragged handle's top-left corner, taken at ACTION_DOWN
	 * and added back on each move so the handle keeps its grip position instead of jumping under
	 * the finger.
	 */
	float touchOffsetX;
	float touchOffsetY;
	/**
	 * Handle chosen at ACTION_DOWN; while it is null, ACTION_MOVE returns false and nothing moves.
	 */
	View draggedView;
	
	private PathCanvas pathView;
	private PreviewHandle previewView;
	/**
	 * Handle centres in handle order; syncPoints clears and refills this same list, which pathView
	 * also holds.
	 */
	private List points = new ArrayList();
	private List handles = new ArrayList();
	
	
	public MotionPathLayout(Context context)
	{
		super(context);
		setupViews();
	}

	
	private View findHandleAt(int x, int y)
	{
        // A 40x40 square around the touch is tested against each handle's bounds (position plus
        // layout size), so a touch up to 20 px outside a handle still hits it; the first handle in
        // list order wins.
        Rect rMouse = new Rect( x - 20, y - 20, x + 20, y + 20 );
        Rect rView;
		
		for( View view: (List<View>)handles )
		{
			rView = new Rect(
					(int)view.getX(), 
					(int)view.getY(), 
					(int)((view.getX() + view.getLayoutParams().width) ), 
					(int)((view.getY() + view.getLayoutParams().height) ) );
			
			if (rMouse.intersect(rView) )
				return view;
		}
		
		return null;
	}
	
	
	private void setupViews()
	{
		// Paint view
		pathView = new PathCanvas(getContext());
		pathView.setLayoutParams( new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		addView( pathView );
		
		// Create the handle views
		for(int i = 0; i < 5; i++ )
		{
			CircleHandle handle = new CircleHandle(getContext());
			
			handle.setLayoutParams( new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
			handle.getLayoutParams().width = 50;
			handle.getLayoutParams().height = 50;
			// Handles start in a row at x = 0, 100, 200, 300, 400 and y = 100.
			handle.setTranslationX( i * 100 );
			handle.setTranslationY( 100 );
			// Raises the handles above the path canvas so they draw and hit-test on top.
			handle.setTranslationZ(25);
			
			addView( handle );
			handles.add( handle );
		}
		
		// Create the preview view; this is the view that represents a position over time.
		previewView = new PreviewHandle(getContext());
		previewView.setLayoutParams( new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
		previewView.getLayoutParams().width = 100;
		previewView.getLayoutParams().height = 100;
		previewView.setAlpha(0.8f);
		addView( previewView );
		previewView.setVisibility(INVISIBLE);
		
		// Must run after the handles exist, otherwise the canvas gets an empty point list.
		syncPoints();
	}

	
	private void syncPoints()
	{		
		// Update the points
		points.clear();
		
		for( View handle: (List<View>)handles  )
		{
			// The point is the handle's centre: a 50x50 handle at (100, 100) gives (125, 125).
			RelativePosition position = new RelativePosition(
					handle.getX() + handle.getLayoutParams().width * 0.5f,
					handle.getY() + handle.getLayoutParams().height * 0.5f );
			
			points.add( position );
		}
		
		// Shares the list instead of copying it, so later syncPoints calls change what the canvas
		// draws.
		pathView.points = points;
		pathView.invalidate();
	}
	
	
	// Rebuilds the path points from the handle positions
	public void refreshPoints() 
	{
		syncPoints();
	}

	
	public void onDragStart()
	{
		// Nothing at this level
	}
	
	
	// Animates the preview along the path
	public void animatePath() 
	{
		// Get the path points
	    RelativePosition[] pts = (RelativePosition[]) points.toArray( new RelativePosition[0] );
	    
	    // Compute the bezier control points
	    BezierSolver solver = new BezierSolver();
	    // With the five handle points this yields four segments; segment i-1 holds the two control
	    // points of the curve that ends at pts[i].
	    List controlPoints = solver.computeControlPoints( pts );
	    
	    // Create the path
	    Path path = new Path();
	    for( int i = 0; i < pts.length; i++ )
	    {
	    	RelativePosition initialPoint = pts[ i ];
	    	
	    	if(i == 0 )
    			path.moveTo( initialPoint.posX, initialPoint.posY );
	    	else
	    	{
	    		BezierSolver.CurveSegment segment = (BezierSolver.CurveSegment)controlPoints.get(i-1);
	    		RelativePosition c0 = segment.first;
	    		RelativePosition c1 = segment.second;
	    		
    			path.cubicTo( c0.posX, c0.posY, c1.posX, c1.posY, initialPoint.posX, initialPoint.posY );
	    	}
	    }
	    
	    // Create the path math
	    final PathMeasure pathMeasure = new PathMeasure( path, false );

	    // Get the easing implementation
	    final TimingCurve easing = new TimingCurve();
	    final TimingCurve.Timing timing = this.pathView.getTiming();
	    
	    // Create the animation
	    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
	    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
	    {
	      @Override
	      public void onAnimationUpdate(ValueAnimator animation) 
	      {
	        float value = (float) animation.getAnimatedValue();
	        // The linear 0..1 progress is remapped through the timing chosen on the canvas.
	        value = (float) easing.apply( timing, value );
	        
	        float[] coordinates = new float[]{ 0, 0 };
	        // Converts progress into a distance along the curve, e.g. 0.5 on a 600 px path gives
	        // the point 300 px in; the tangent is not needed, so null is passed.
	        pathMeasure.getPosTan( pathMeasure.getLength() * value, coordinates, null );
	        
	        RelativePosition position = new RelativePosition( coordinates[0], coordinates[1] );
	        // Shifts by half the preview size (50 px for the 100x100 preview) so the preview is
	        // centred on the curve point.
	        position = new RelativePosition(
	        		position.posX - previewView.getWidth() * 0.5f,
	        		position.posY - previewView.getHeight() * 0.5f );
	        
	        previewView.setTranslationX( position.posX );
	        previewView.setTranslationY( position.posY );
	      }
	    });
	    
	    // Show the preview instead of the handles while animating
	    valueAnimator.addListener(new ValueAnimator.AnimatorListener() {
			// Handles are hidden for the run and shown again in onAnimationEnd; the preview is
			// shown only in between.
			@Override public void onAnimationStart( Animator animation) 
			{
				for( View handle: (List<View>)handles )
					handle.setVisibility( View.INVISIBLE );
				
				previewView.setVisibility(VISIBLE);
			}

			@Override public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation)
			{
				for( View handle: (List<View>)handles )
					handle.setVisibility( View.VISIBLE );
				
				previewView.setVisibility(INVISIBLE);
			}
			
			@Override public void onAnimationCancel( Animator animation) {}
		});
	    
	    valueAnimator.setDuration( 1000 );
	    valueAnimator.start();
	}


	// Returns the path points. 
	public List<RelativePosition> getPathPoints() 
	{
	    List<RelativePosition> pathPoints = new ArrayList<RelativePosition>();

	    for( int i = 0; i < handles.size(); i++ )
	    {
	      View view = (View)handles.get( i );
	      RelativePosition position = new RelativePosition(
	          view.getX() + view.getLayoutParams().width * 0.5f,
	          view.getY() + view.getLayoutParams().height * 0.5f);
	      
	      pathPoints.add( position );
	    }

	    return pathPoints;
	}

	
	// Get the preview image of the view, with the path.
	public Bitmap getPreviewImage() 
	{
	    // Before layout the canvas has zero size, and the method returns null instead of a bitmap.
	    if( pathView.getWidth() > 0 && pathView.getHeight() > 0 )
	    {
	      Bitmap snapshot = Bitmap.createBitmap( pathView.getWidth(), pathView.getHeight(), Bitmap.Config.ARGB_8888);
	      Canvas snapshotCanvas = new Canvas(snapshot);

	      // Lays the canvas out again at its current bounds before drawing it into the off-screen
	      // bitmap.
	      pathView.layout(pathView.getLeft(), pathView.getTop(), pathView.getRight(), pathView.getBottom());
	      pathView.draw(snapshotCanvas);

	      return snapshot;
	    }
	    
	    return null;
	}
	
	
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// The mask strips the pointer index bits so multi-touch actions still match the plain
		// action constants.
		switch( MotionEvent.ACTION_MASK & event.getAction() ) 
		{
	    	case MotionEvent.ACTION_DOWN:
			{
	    		// Locate the handle the user is touching on
	    		draggedView = findHandleAt( (int)event.getX(), (int)event.getY() );
	    		
	    		// Failed
	    		if(draggedView == null )
	    			return false;

	    		// Initialize
	    		touchOffsetX = draggedView.getX() - event.getX();
	    		// Returning false above when no handle is hit tells the framework this layout does
	    		// not want the rest of the gesture.
	    		touchOffsetY = draggedView.getY() - event.getY();
	    		
	    		// Go live
	    		onDragStart();
				break;
	    	}
	    	
	    	case MotionEvent.ACTION_MOVE:
			{
		        // Moves that follow a down event which missed every handle are refused.
		        if( draggedView == null )
		          return false;

		        // Required new X and Y
		        float newX = event.getX() + touchOffsetX;
		        float newY = event.getY() + touchOffsetY;
		        
		        // Prevent the user from going off the canvas
		        Rect bounds = new Rect( 0, 0, getWidth(), getHeight() );
		        // The proposed handle rectangle must lie fully inside the layout; in a 1000 px
		        // wide layout a 50 px handle may take x from 0 to 950.
		        Rect drag = new Rect( 
		        		(int)newX, 
		        		(int)newY, 
		        		(int)(newX + (int)draggedView.getLayoutParams().width), 
		        		(int)(newY + (int)draggedView.getLayoutParams().height) );
		        
		        // A move that would leave the layout is ignored entirely, so the handle stays at
		        // its last accepted position.
		        if (bounds.contains( drag ) )
		        {
		        	// Move the view
			        draggedView.animate().x( newX ).y( newY ).setDuration( 0 ).start();
			        
			        // Update the points
			        refreshPoints();
		        }
				
				break;
	    	}
	    	
	    	default:
	    		break;
	    }
		
		// Any event that reaches here, including ACTION_UP, is reported as consumed.
		return true;
	}
	
	
	@Override
	public void setAlpha( float value )
	{
		// Only the path canvas fades; the handles and the preview keep their own alpha.
		pathView.setAlpha( value );
	}

	
	@Override
	public void setEnabled( boolean newValue )
	{
		super.setEnabled( newValue );
		
		// Disabling hides the handles but leaves the path drawn.
		for( View view: (List<View>)handles  )
			view.setVisibility( newValue ? View.VISIBLE: View.INVISIBLE );
	}
	
	
	public void setIncrements( int value )
	{
		pathView.setIncrements( value );
	}
	
	
	public void setLineColor( String newValue )
	{
		pathView.setLineColor( newValue );
	}

	
	public void setPathPoints( List<RelativePosition> newPoints )
	{
		for( int i = 0; i < handles.size(); i++ )
		{
			View view = (View)handles.get( i );
			// newPoints must have at least one entry per handle, or get throws
			// IndexOutOfBoundsException.
			RelativePosition position = newPoints.get( i );
			
			// Subtracts half the handle size to turn the stored centre back into the handle's
			// top-left offset, undoing what syncPoints adds.
			view.setTranslationX( position.posX - view.getLayoutParams().width * 0.5f );
			view.setTranslationY( position.posY - view.getLayoutParams().height * 0.5f );
		}
		
		syncPoints();
	}
	
	
	public void setTiming( TimingCurve.Timing value )
	{
		pathView.setTiming( value );
	}
}
