package app.core;

import java.util.Hashtable;

/**
 * Process-wide key-value store; get and put are synchronized, and Hashtable throws
 * NullPointerException on null keys or values.
 */
public class SessionStore {
    private static SessionStore instance;
    private Hashtable map;

    protected SessionStore() {
        map = new Hashtable();
    }

    /**
     * The instance is created on the first call.
     */
    public static SessionStore getInstance() {
        if (instance == null) {
            instance = new SessionStore();
        }
        return instance;
    }

    /**
     * Search for an object with the given key.
     *
     * @param key The key of the object to search for.
     * @return The object if found, or null if not found.
     */
    public synchronized Object get(String key) {
        return map.get(key);
    }

    /**
     * Store an object with the given key.
     *
     * @param key   The key of the object to store.
     * @param value The object to store.
     */
    public synchronized void put(String key, Object value) {
        map.put(key, value);
    }

    /**
     * Removes the object stored with the given key and returns it, or null if there was none.
     */
    public synchronized Object remove(String key) {
        return map.remove(key);
    }
}
