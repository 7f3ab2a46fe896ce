/*
 * Keeps every stored value in the app's plist classes by routing all writes through wrap. Both put
 * overloads and every alias setter call wrap, and nested dictionaries and arrays are rebuilt
 * recursively. clone copies each value before wrapping it again. Readers can therefore cast what
 * they get back to PropertyMap, DataArray or DataFloat.
 */
package data;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.util.Map;

/**
 * Property-list dictionary (dd-plist NSDictionary) whose values are always PropertyMap, DataArray,
 * DataFloat or a plain plist leaf (string, date, data), so readers can cast what they get back.
 */
public class PropertyMap extends NSDictionary {

    public PropertyMap() {
        super();
    }

    /**
     * Wraps a Java value or a plist object into the app's plist classes (numbers and booleans
     * become DataFloat, dictionaries PropertyMap, arrays DataArray).
     */
    public static NSObject wrap(Object value) {
        if (value == null) return null;
        // Values already in the app's classes are returned as they are, not copied.
        if (value instanceof PropertyMap || value instanceof DataArray || value instanceof DataFloat) return (NSObject) value;
        if (value instanceof Boolean) return new DataFloat((Boolean) value);
        // Float and Double become real numbers and other Numbers become integers: 2.5f stays 2.5,
        // while an Integer 3 is stored as the integer 3.
        if (value instanceof Float || value instanceof Double) return new DataFloat(((Number) value).doubleValue());
        if (value instanceof Number) return new DataFloat(((Number) value).longValue());
        // Other Java values, such as strings, maps and arrays, are converted by dd-plist first and
        // then handled by the checks below.
        NSObject object = value instanceof NSObject ? (NSObject) value : NSObject.fromJavaObject(value);
        if (object instanceof NSDictionary) {
            PropertyMap map = new PropertyMap();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                // put wraps each entry again, so nesting at any depth ends up converted.
                map.put(entry.getKey(), (Object) entry.getValue());
            }
            return map;
        }
        if (object instanceof NSArray) {
            NSObject[] items = ((NSArray) object).getArray();
            DataArray array = new DataArray(items.length);
            for (int i = 0; i < items.length; i++) {
                // DataArray.setValue wraps each item in the same way.
                array.setValue(i, items[i]);
            }
            return array;
        }
        if (object instanceof NSNumber) {
            NSNumber number = (NSNumber) object;
            // Booleans are checked first, so they keep their boolean kind instead of becoming
            // integers.
            if (number.isBoolean()) return new DataFloat(number.boolValue());
            if (number.isInteger()) return new DataFloat(number.longValue());
            return new DataFloat(number.doubleValue());
        }
        // Strings, dates and data objects pass through unchanged.
        return object;
    }

    @Override
    public NSObject put(String key, Object value) {
        // Both overloads wrap, so no put path stores an unconverted value.
        return super.put(key, wrap(value));
    }

    @Override
    public NSObject put(String key, NSObject value) {
        return super.put(key, wrap(value));
    }

    public NSObject putValue(String key, Object value) { return put(key, value); }
    public NSObject putFloat(String key, Object value) { return put(key, value); }
    public NSObject putString(String key, Object value) { return put(key, value); }
    public NSObject putObject(String key, Object value) { return put(key, value); }
    public NSObject putArray(String key, Object value) { return put(key, value); }
    public NSObject putNested(String key, Object value) { return put(key, value); }
    public NSObject putMap(String key, Object value) { return put(key, value); }
    public NSObject setNumber(String key, Object value) { return put(key, value); }
    public NSObject setValue(String key, Object value) { return put(key, value); }
    public NSObject setObject(String key, Object value) { return put(key, value); }

    public NSObject getValue(String key) { return get(key); }
    public NSObject getArray(String key) { return get(key); }
    public NSObject getObject(String key) { return get(key); }
    public NSObject find(String key) { return get(key); }

    public boolean hasKey(String key) { return containsKey(key); }
    public boolean contains(String key) { return containsKey(key); }

    /** The dictionary as XML property-list text (what FileManager.saveDictionary writes). */
    public String serialize() {
        return toXMLPropertyList();
    }

    /** Compared with compareTo to tell whether a document changed: the serialized text. */
    public String getContentHash() {
        // Returns the full XML text, not a digest, so equal strings mean equal content, and the
        // comparison costs the whole document's length.
        return serialize();
    }

    /** Deep copy that keeps the app's plist classes. */
    @Override
    public PropertyMap clone() {
        PropertyMap copy = new PropertyMap();
        for (Map.Entry<String, NSObject> entry : entrySet()) {
            // Null values stay null, and other values are cloned before wrap converts them.
            copy.put(entry.getKey(), entry.getValue() == null ? null : wrap(entry.getValue().clone()));
        }
        return copy;
    }
}
