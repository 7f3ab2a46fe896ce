/*
 * Holds three integer drawable identifiers as constants assigned once in a static initializer.
 */
package resources;

public abstract class ResourceIds {
	public static final int drawableA;
	public static final int drawableB;
	public static final int drawableC;

	static {
		drawableA = 0x7f0801e2;
		drawableB = 0x7f0802da;
		drawableC = 0x7f080334;
	}
}
