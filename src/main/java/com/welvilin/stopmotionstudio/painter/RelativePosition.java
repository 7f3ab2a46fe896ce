package com.welvilin.stopmotionstudio.painter;

import app.core.SizeD;

import data.DataArray;
import data.DataFloat;

/**
 * Posición relativa.
 */

public class RelativePosition {
    // MARK: Campos...
    public float posX;
    public float posY;

    // Constructor.
    public RelativePosition(float posX, float posY) {
        this.posX = posX;
        this.posY = posY;
    }

    // Transformar a punto redimencionable.
    DataArray toRelativePoint(SizeD mSize) {
        // Calcular el punto...
        DataArray aPoint = new DataArray(2);
        // Stores the position as fractions of the size; for example, x 320 in a width of 640
        // becomes 0.5. A zero width or height yields an infinite or NaN fraction.
        aPoint.setNumber(0, this.posX / mSize.getWidth());
        aPoint.setNumber(1, this.posY / mSize.getHeight());

        // Salida.
        return aPoint;
    }

    // Constructor desde un punto relativo.
    RelativePosition(DataArray aPoint, SizeD mSize)  {
        // Los valores.
        this.posX = (float) (((DataFloat)aPoint.get(0)).doubleValue() * mSize.getWidth());
        this.posY = (float) (((DataFloat)aPoint.get(1)).doubleValue() * mSize.getHeight());
    }
    // End.
}
