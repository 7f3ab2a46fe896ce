/*
 * Mutable paint settings: a type, an ARGB colour int, an opacity and an int size. The fields are
 * public, and the setters only assign them without checking.
 */
package com.welvilin.stopmotionstudio.painter;

import android.graphics.Color;

public class Brush {

    public enum BrushType {

        /** Paint. */
        CABrushTypePaint(0),

        /** Erase. */
        CABrushTypeEraser(1),

        /** Move layer. */
        CABrushTypeMove(2);

        /**
         * Each type has a numeric code matching its declaration order, 0 to 2.
         */
        private final int code;
        // Constructor for Enum member
        BrushType( int code) {
            this.code = code;
        }
    }


    /**
     * A new brush paints opaque red at size 5.
     */
    public BrushType type = BrushType.CABrushTypePaint;

    public int color = Color.RED;

    public float opacity = 1.0f;

    public int size = 5;

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setType(BrushType type) {
        this.type = type;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
