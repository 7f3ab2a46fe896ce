/*
 * Wraps the default SharedPreferences behind a lazily created singleton with typed getters and
 * setters. Each call resolves the context again, preferring the one given to init, then the one
 * from ContextHolder, then the one from Localizer. Settings therefore work before init as long as
 * one of those is set.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings: the default SharedPreferences of the application. Writes use apply(), and
 * later reads see them at once.
 */
public class PreferenceStore {

    private static PreferenceStore instance;

    /**
     * Set by init; until then the context of ContextHolder or Localizer is used.
     */
    public Context context;

    protected PreferenceStore() {
    }

    public static PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is stored so that the singleton never holds an activity.
        this.context = context.getApplicationContext();
    }

    private SharedPreferences preferences() {
        Context ctx = context != null ? context : ContextHolder.getInstance().getContext();
        return PreferenceManager.getDefaultSharedPreferences(ctx != null ? ctx : Localizer.context);
    }

    public boolean contains(String key) {
        return preferences().contains(key);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // A value stored under the key with a different type makes SharedPreferences throw
        // ClassCastException rather than return the default.
        return preferences().getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return preferences().getFloat(key, defaultValue);
    }

    /**
     * Null when the key is not set.
     */
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply returns before the disk write completes.
        preferences().edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public void putFloat(String key, float value) {
        preferences().edit().putFloat(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    /**
     * Removes every setting.
     */
    public void clear() {
        // This also removes settings that other classes read, such as REMOTE_CAMERA_URL and
        // helpUrl, which then fall back to their defaults.
        preferences().edit().clear().apply();
    }
}
