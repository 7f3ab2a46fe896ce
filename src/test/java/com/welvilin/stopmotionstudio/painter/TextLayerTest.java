/*
 * Sets every text layer property and serializes saveState to XML. It then parses the XML back,
 * checks the stored layer-type tag and applies the state to a fresh TextLayer, which must report
 * each value again. This proves the settings survive a real write and read, not just an in-memory
 * copy.
 */
package com.welvilin.stopmotionstudio.painter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import app.core.FileManager;
import app.core.SizeD;
import data.DataFloat;
import data.DictionarySerializer;
import data.PropertyMap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextLayerTest {
    private final SizeD size = new SizeD(320, 180);
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Only the file singleton needs the context here; text layers do not use the undo manager
        // in this test.
        FileManager.getInstance().setContext(context);
    }

    @Test
    public void textLayerSettingsSurviveSaveAndReload() throws Exception {
        TextLayer layer = new TextLayer(context, size);
        layer.setText("Hello");
        // Given as eight hex digits with full alpha. It is compared after parseColor, so the
        // restored string may use another form as long as it names the same colour.
        layer.setTextColor("#FF00FF00");
        layer.setTextLayerAlignment(TextLayer.TextAlignment.Right);
        layer.setTextStyle(TextLayer.TextStyle.Bold);
        layer.setVerticalAlignment(PainterLayer.VerticalAlignment.Top);
        layer.setAngle(90);
        layer.setAlpha(0.5f);

        byte[] xml = layer.saveState().serialize().getBytes(StandardCharsets.UTF_8);
        PropertyMap state = (PropertyMap) DictionarySerializer.readFromStream(new ByteArrayInputStream(xml));
        // The layer type is stored as a number holding the enum ordinal. It is read through
        // DataFloat and converted to int, so a reordered enum would change the saved value.
        assertEquals(PainterLayer.LayerType.Text.ordinal(), ((DataFloat) state.get("layer-type")).intValue());
        TextLayer restored = new TextLayer(context, size);
        restored.applyState(state);
        assertEquals("Hello", restored.getText());
        assertEquals(Color.GREEN, Color.parseColor(restored.getTextColor()));
        assertEquals(TextLayer.TextAlignment.Right, restored.getTextLayerAlignment());
        assertEquals(TextLayer.TextStyle.Bold, restored.getTextStyle());
        assertEquals(PainterLayer.VerticalAlignment.Top, restored.getVerticalAlignment());
        // Angle and alpha come back as floats, so they are compared with a tolerance of 0.01.
        assertEquals(90f, restored.getAngle(), 0.01f);
        assertEquals(0.5f, restored.getAlpha(), 0.01f);
    }

}
