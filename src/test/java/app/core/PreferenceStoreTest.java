package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    private Context context;
    private PreferenceStore store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = PreferenceStore.getInstance();
        store.init(context);
    }

    @Test
    public void valuesRoundTripThroughTheDefaultPreferences() {
        store.putBoolean("isShutterSoundEnabled", true);
        store.putInt("CameraMode", 2);
        store.putFloat("overlaySetting", 0.25f);
        store.putString("previewBackgroundColor", "#112233");
        assertTrue(store.getBoolean("isShutterSoundEnabled"));
        assertEquals(2, store.getInt("CameraMode", 0));
        assertEquals(0.25f, store.getFloat("overlaySetting", 1f), 0f);
        assertEquals("#112233", store.getString("previewBackgroundColor", "#000000"));
        // The application's reset clears these same preferences.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("CameraMode", 0));
    }

    @Test
    public void missingKeysGiveDefaultsAlsoAfterClear() {
        store.putInt("CameraMode", 2);
        store.clear();
        assertFalse(store.contains("CameraMode"));
        assertEquals(7, store.getInt("CameraMode", 7));
        assertFalse(store.getBoolean("isResetSettings"));
        assertTrue(store.getBoolean("isTooltipEnabled", true));
        assertNull(store.getString("colorPalette"));
    }
}
