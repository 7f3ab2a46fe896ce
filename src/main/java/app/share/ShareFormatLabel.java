/*
 * Abstract label for a share format, giving the text and icon resource the format selector
 * displays.
 */
package app.share;

abstract class ShareFormatLabel {
    abstract public String getLabel();
    abstract public int getIconRes();
}
