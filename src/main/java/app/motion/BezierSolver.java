package app.motion;

import com.welvilin.stopmotionstudio.painter.RelativePosition;

import java.util.ArrayList;
import java.util.List;

// The BezierSolver is a class that will compute control points between a list of points.
// The resulting points are the control points to render Bezier curves between all the points vertices.
public class BezierSolver 
{
	/**
	 * Each call fills these lists; animatePath creates a new solver every time.
	 */
	private List firstControls = new ArrayList();
	private List secondControls = new ArrayList();
	
	
	class CurveSegment
	{
		RelativePosition first, second;
		
		public CurveSegment( RelativePosition first, RelativePosition second )
		{
			this.first = first;
			this.second = second;
		}
	};
	
	
	/**
	 * Returns knots.length - 1 segments. Segment i holds both control points for the curve from
	 * knot i to knot i+1.
	 */
	public List computeControlPoints( RelativePosition[] knots )
	{
	    // Number of segments
		int knotsSize = knots.length;
	    int n = knotsSize - 1;

	    // With two knots, the control points sit at the thirds of the line. For example, (0,0) to
	    // (90,30) gives (30,10) and (60,20).
	    if( n == 1 )
	    { 
	      // Special case: Bezier curve should be a straight line.
	      // 3P1 = 2P0 + P3
	      RelativePosition p0 = knots[0];
	      RelativePosition p1 = knots[1];
	      
	      // Calculate first Bezier control point
	      RelativePosition firstControlPoint = new RelativePosition(
	          (2 * p0.posX + p1.posX) / 3,
	          (2 * p0.posY + p1.posY) / 3);
	      
	      firstControls.add( firstControlPoint );

	      // Second control point: P2 = 2P1 - P0
	      RelativePosition secondControlPoint = new RelativePosition(
	          2 * firstControlPoint.posX - p0.posX,
	          2 * firstControlPoint.posY - p0.posY);
	      
	      secondControls.add( secondControlPoint );
	    } 
	    
	    else 
	    {
	      // For three or more knots, the first control points solve a tridiagonal system. This
	      // makes first and second derivatives match at the inner knots.
	      firstControls = new ArrayList();
	      
	      for( int i = 0; i < n; i++ )
	        firstControls.add( null );
	      
	      // Calculate first Bezier control points
	      // Right hand side values
	      List rhs = new ArrayList();

	      // Tridiagonal matrix coefficients
	      List a = new ArrayList();
	      List b = new ArrayList();
	      List c = new ArrayList();
	      
	      for( int i = 0; i < n; i++ )
	      {
	        RelativePosition knot = knots[i];
	        RelativePosition nextKnot = knots[i + 1];
	        
	        if( i == 0 ) 
	        {
	          // First control point
	          a.add(0.0);
	          // First row: 2·P1[0] + P1[1] = K0 + 2·K1.
	          b.add(2.0);
	          c.add(1.0);
	  
	          // rhs for the first control point
	          RelativePosition nextControlPoint = new RelativePosition(
	              knot.posX + 2 * nextKnot.posX,
	              knot.posY + 2 * nextKnot.posY);
	          
	          rhs.add( nextControlPoint );
	        } 
	        
	        else if( i == knotsSize - 2 ) 
	        {
		        // Last control point
	        	a.add(2.0);
	          // Last row: 2·P1[n-2] + 7·P1[n-1] = 8·K[n-1] + K[n].
	          b.add(7.0);
	          c.add(0.0);
	          
		        // rhs for the last control point
		        RelativePosition nextControlPoint = new RelativePosition(
		            8 * knot.posX + nextKnot.posX,
		            8 * knot.posY + nextKnot.posY);

		        rhs.add( nextControlPoint );
		      } 
		      
		      else 
		      {
		        // Control point
		    	  a.add(1.0);
		    	  // Inner row: P1[i-1] + 4·P1[i] + P1[i+1] = 4·K[i] + 2·K[i+1].
		    	  b.add(4.0);
		    	  c.add(1.0);
		
		        // rhs for an inner control point
		        RelativePosition nextControlPoint = new RelativePosition(
		            4 * knot.posX + 2 * nextKnot.posX,
		            4 * knot.posY + 2 * nextKnot.posY);
		        
		        rhs.add( nextControlPoint );
		      }
	      }

	      // Solve Ax=B using the Thomas algorithm
	      double m;
	      
	      // Forward elimination without pivoting. Every row is strictly diagonally dominant (2>1,
	      // 4>2, 7>2), so the reduced b never reaches zero.
	      for( int i = 1; i < n; i++ ) 
	      {
	    	RelativePosition knot = (RelativePosition)rhs.get(i);
	        double rhsX = knot.posX;
	        double rhsY = knot.posY;
	        
	        RelativePosition prevKnot = (RelativePosition)rhs.get(i-1);
	        double prevRhsX = prevKnot.posX;
	        double prevRhsY = prevKnot.posY;
	        
	        // m is the multiple of the previous row that cancels a[i]. a[i] itself is not updated
	        // because it is not read again.
	        m = (Double)a.get(i) / (Double)b.get(i - 1);
	        b.set( i, (Double)b.get(i) - (Double)c.get(i - 1) * m );
	        
	        rhsX -= prevRhsX * m;
	        rhsY -= prevRhsY * m;
	        
	        // The intermediate right-hand sides are stored as float, so precision drops to float
	        // between steps.
	        rhs.set(i, new RelativePosition( (float)rhsX, (float)rhsY ) );
	      }

	      // Get first control points
	      RelativePosition controlPoint = (RelativePosition)rhs.get(n - 1);
	      // Back substitution starts from the last row and fills every index from n-1 down to 0.
	      double lastX = controlPoint.posX / (Double)b.get(n - 1);
	      double lastY = controlPoint.posY / (Double)b.get(n - 1);
	      firstControls.set( n - 1, new RelativePosition( (float)lastX, (float)lastY ) );

	      for( int i = n - 2; i >= 0; --i ) 
	      {
	        controlPoint = (RelativePosition)firstControls.get(i+1);
	        RelativePosition knot = (RelativePosition)rhs.get(i);
	        lastX = (knot.posX - (Double)c.get(i) * controlPoint.posX) / (Double)b.get(i);
	        lastY = (knot.posY - (Double)c.get(i) * controlPoint.posY) / (Double)b.get(i);
	        firstControls.set(i, new RelativePosition( (float)lastX, (float)lastY ) );
	      }

	      // Compute second control points based on first
	      for( int i = 0; i < n; i++ ) 
	      {
	        // The last second control is the midpoint of the final knot and its first control.
	        // Each other one mirrors the next first control through the shared knot. For example,
	        // knot (100,0) with next first control (120,10) gives (80,-10).
	        if (i == n - 1) 
	        {
		        RelativePosition knot = knots[i + 1];
		        controlPoint = (RelativePosition)firstControls.get(i);
		        
		        if(controlPoint != null )
		        {
		        	lastX = (knot.posX + controlPoint.posX) / 2;
		        	lastY = (knot.posY + controlPoint.posY) / 2;
		        	
		        	secondControls.add( new RelativePosition( (float)lastX, (float)lastY ) );
		        }
	        }
	        
	        else 
	        {
		        RelativePosition knot = knots[i + 1];
		        controlPoint = (RelativePosition)firstControls.get(i+1);
		        
		        if(controlPoint != null )
		        {
			        lastX = 2 * knot.posX - controlPoint.posX;
			        lastY = 2 * knot.posY - controlPoint.posY;
			        
			        secondControls.add( new RelativePosition( (float)lastX, (float)lastY ) );
		        }
	        }
	      }
	    }

	    // Now all the control points are determined
	    List result = new ArrayList();
	    
	    // Pairs the first and second controls by index into one segment per knot gap.
	    for( int i = 0; i < n; ++i )
	    {
	    	RelativePosition c0 = (RelativePosition)firstControls.get(i);
	    	RelativePosition c1 = (RelativePosition)secondControls.get(i);
	    	CurveSegment segment = new CurveSegment( c0, c1 );

	    	result.add( segment );
	    }

	    return result;
	}
}
