/*
 * Title and drawable resource id that a format shows in the selector.
 */
package app.share;

abstract class FormatLabel {
	public abstract String getTitle();
	public abstract int getIconResId();
}
