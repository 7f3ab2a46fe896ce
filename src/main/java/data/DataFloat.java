/*
 * A plist number of integer, real or boolean kind, with alias getters for the app's readers.
 */
package data;

import com.dd.plist.NSNumber;

/**
 * Property-list number (dd-plist NSNumber) with the accessors the app's readers use.
 */
public class DataFloat extends NSNumber {

    public DataFloat(int value) { super(value); }
    public DataFloat(long value) { super(value); }
    public DataFloat(double value) { super(value); }
    public DataFloat(boolean value) { super(value); }

    public float getValue() { return floatValue(); }
    public float getFloat() { return floatValue(); }
    public double getRawValue() { return doubleValue(); }
    public int getInt() { return intValue(); }
    public int toInt() { return intValue(); }
    /**
     * getIndex, getInt and toInt all return intValue; applyState methods use it to read enum
     * ordinals.
     */
    public int getIndex() { return intValue(); }
}
