/*
 * A fixed-length plist array in which every write goes through PropertyMap.wrap, so stored items
 * are always the app's plist classes.
 */
package data;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;

/**
 * Property-list array (dd-plist NSArray) of fixed length, filled by index; values are wrapped
 * like PropertyMap's.
 */
public class DataArray extends NSArray {

    public DataArray(int length) {
        super(length);
    }

    @Override
    public void setValue(int index, Object value) {
        // Slots that are never set stay null.
        super.setValue(index, PropertyMap.wrap(value));
    }

    public void set(int index, Object value) { setValue(index, value); }
    public void setItem(int index, Object value) { setValue(index, value); }
    public void setNumber(int index, double value) { setValue(index, value); }

    public NSObject get(int index) { return objectAtIndex(index); }
    public NSObject getItem(int index) { return objectAtIndex(index); }

    public int size() { return count(); }
    public int getCount() { return count(); }

    @Override
    public DataArray clone() {
        // Passing the copy through wrap yields a DataArray with wrapped items, which is why the
        // cast holds.
        return (DataArray) PropertyMap.wrap(super.clone());
    }
}
