/*
 * Keeps one shared map from string keys to arbitrary objects; getInstance creates that instance
 * lazily on its first call.
 */
package app.core;

import java.util.HashMap;

public class ObjectCache {
    private static ObjectCache instance;
    private HashMap map = new HashMap<String, Object>();

    protected ObjectCache() {
    }

    public static ObjectCache getInstance() {
        if (instance == null) {
            instance = new ObjectCache();
        }
        return instance;
    }

    public boolean contains(String key) {
        return map.containsKey(key);
    }

    /**
     * Takes the element before the key; storing under an existing key replaces its value.
     */
    public void put(Object element, String key) {
        map.put(key, element);
    }

    public Object get(String key) {
        return map.get(key);
    }
}
