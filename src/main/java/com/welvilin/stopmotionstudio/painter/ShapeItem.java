/*
 * A plain holder that pairs a glyph's text with the name of its font.
 */
package com.welvilin.stopmotionstudio.painter;

/**
 * One glyph of a shape font offered in the shape picker.
 */
public class ShapeItem {
    public String text;
    public String fontName;
}
