/*
 * Every timing maps 0 to 0 and 1 to 1 and differs only in speed between; the default branch covers
 * Linear.
 */
package app.motion;

// Maps the time of a motion (0..1) to the part of the path covered (0..1).
public class TimingCurve
{
	// Stored as ordinal under "guide-timing": the order is part of the file format.
	public enum Timing
	{
		Linear,
		EaseIn,
		EaseOut,
		EaseInAndOut,
		EaseOutAndIn
	}
	
	
	public double apply( Timing timing, double t )
	{
		switch( timing )
		{
			case EaseIn:
				return t * t;
			case EaseOut:
				return 1 - (1 - t) * (1 - t);
			case EaseInAndOut:
				return t < 0.5 ? 2 * t * t : 1 - 2 * (1 - t) * (1 - t);
			case EaseOutAndIn:
				// Joins an ease-out half and an ease-in half: t=0.25 gives 0.5 × 0.75 = 0.375.
				return t < 0.5 ? 0.5 * apply( Timing.EaseOut, 2 * t ) : 0.5 + 0.5 * apply( Timing.EaseIn, 2 * t - 1 );
			default:
				return t;
		}
	}
}
