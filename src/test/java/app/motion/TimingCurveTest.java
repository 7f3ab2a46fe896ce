/*
 * Checks each TimingCurve timing at its endpoints and for its shape by sampling apply() at fixed
 * points.
 */
package app.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimingCurveTest {
	private final TimingCurve curve = new TimingCurve();

	@Test
	public void eachTimingCoversThePathAsItsNameSays() {
		for (TimingCurve.Timing timing : TimingCurve.Timing.values()) {
			// The timing's name is the assertion message, so a failing check names the curve.
			assertEquals(timing.name(), 0.0, curve.apply(timing, 0), 1e-9);
			assertEquals(timing.name(), 1.0, curve.apply(timing, 1), 1e-9);
		}
		// Linear must return its input unchanged.
		assertEquals(0.3, curve.apply(TimingCurve.Timing.Linear, 0.3), 1e-9);
		// Ease in starts slowly, ease out arrives slowly.
		assertTrue(curve.apply(TimingCurve.Timing.EaseIn, 0.5) < 0.5);
		assertTrue(curve.apply(TimingCurve.Timing.EaseOut, 0.5) > 0.5);
		// In-and-out is slow at both ends and passes the middle at half time; out-and-in the reverse.
		assertTrue(curve.apply(TimingCurve.Timing.EaseInAndOut, 0.25) < 0.25);
		assertTrue(curve.apply(TimingCurve.Timing.EaseInAndOut, 0.75) > 0.75);
		assertTrue(curve.apply(TimingCurve.Timing.EaseOutAndIn, 0.25) > 0.25);
		assertTrue(curve.apply(TimingCurve.Timing.EaseOutAndIn, 0.75) < 0.75);
		// EaseOutAndIn must pass through the exact midpoint, to within 1e-9.
		assertEquals(0.5, curve.apply(TimingCurve.Timing.EaseOutAndIn, 0.5), 1e-9);
	}
}
