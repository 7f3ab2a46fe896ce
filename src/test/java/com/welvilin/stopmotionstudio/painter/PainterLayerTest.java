/*
 * Robolectric tests for the painter layers. Drawing layers get synthetic touch strokes and are
 * checked through two things: the stroke list in their saved state and the pixels they render. The
 * shared undo manager walks those strokes back and forth. Guide layers are serialized to XML and
 * read back into fresh instances. setUp hands the application context to the file and undo
 * singletons and empties the undo stack, because the manager outlives each test and leftover
 * actions would change what undo and redo reach.
 */
package com.welvilin.stopmotionstudio.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.core.FileManager;
import app.core.SizeD;
import app.core.UndoManager;
import app.motion.TimingCurve;
import data.DataArray;
import data.DictionarySerializer;
import data.PropertyMap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PainterLayerTest {
    /**
     * 320×180 matches the exact layout in layout() and the bitmap in pixel(), so a touch
     * coordinate is also a bitmap coordinate.
     */
    private final SizeD size = new SizeD(320, 180);
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FileManager.getInstance().setContext(context);
        UndoManager.getInstance().setContext(context);
        UndoManager.getInstance().removeAllActions();
    }

    /** Writes the state as the document file does and reads it back. */
    private static PropertyMap reload(PropertyMap state) throws Exception {
        // Round-trips through the same serializer used for saved documents, so a setting that
        // lives only in memory fails the test.
        byte[] xml = state.serialize().getBytes(StandardCharsets.UTF_8);
        return (PropertyMap) DictionarySerializer.readFromStream(new ByteArrayInputStream(xml));
    }

    private static void layout(View view) {
        // Without an exact measure and layout the view stays 0×0, and then neither touches nor
        // drawing reach its content.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 180);
    }

    /**
     * All events share downTime t, and each event's time is offset from it. The stroke is
     * horizontal at height y, running from x=40 to x=280, so the point x=160 that the tests sample
     * always lies on it.
     */
    private static void stroke(View layer, float y) {
        long t = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
        // Moves at x = 60, 80, …, 280 make twelve points. UP repeats the last point, so the stroke
        // ends exactly at 280.
        for (int x = 60; x <= 280; x += 20) {
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 280, y, 0));
    }

    private DrawingLayer drawingLayer(int color) {
        DrawingLayer layer = new DrawingLayer(context, size);
        Brush brush = new Brush();
        brush.setColor(color);
        // A 12-pixel brush centred on y means the sampled pixel at height y sits in the middle of
        // the line, not on an antialiased edge.
        brush.setSize(12);
        layer.setBrush(brush);
        layout(layer);
        return layer;
    }

    private static int strokeCount(DrawingLayer layer) {
        // Counts entries in the saved "strokes" array, which reflects what undo and redo have done
        // to the layer.
        return ((DataArray) layer.saveState().get("strokes")).count();
    }

    private static int pixel(View view, int x, int y) {
        // A fresh ARGB_8888 bitmap starts fully transparent, so any pixel the layer does not paint
        // reads as Color.TRANSPARENT.
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void undoAndRedoWalkTheStrokesInOrder() {
        DrawingLayer layer = drawingLayer(Color.RED);
        stroke(layer, 50);
        stroke(layer, 120);
        UndoManager undo = UndoManager.getInstance();
        // Undo is last-in-first-out: the first undo removes the y=120 stroke and leaves y=50.
        undo.undo();
        assertEquals(1, strokeCount(layer));
        assertEquals(Color.RED, pixel(layer, 160, 50));
        assertEquals(Color.TRANSPARENT, pixel(layer, 160, 120));
        undo.undo();
        assertEquals(0, strokeCount(layer));
        // Redo replays in the original order, so only the y=50 stroke comes back first.
        undo.redo();
        assertEquals(Color.RED, pixel(layer, 160, 50));
        assertEquals(Color.TRANSPARENT, pixel(layer, 160, 120));
        undo.redo();
        assertEquals(2, strokeCount(layer));
        assertEquals(Color.RED, pixel(layer, 160, 120));
    }

    @Test
    public void shortDragDrawsALine() {
        // There is a single 80-pixel move. The sample at x=80 lies between the event points 40 and
        // 120, so it passes only if the segment between them is drawn.
        DrawingLayer layer = drawingLayer(Color.RED);
        long t = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 50, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 50, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 120, 50, 0));
        assertEquals(Color.RED, pixel(layer, 80, 50));
    }

    @Test
    public void tvSafeAndPathGuidesKeepTheirSettingsThroughSaveAndReload() throws Exception {
        TVSafeGuideLayer tvSafe = new TVSafeGuideLayer(context, size);
        tvSafe.setColor("#00ff00");
        tvSafe.setVisibility(View.INVISIBLE);
        GuideCurveLayer curve = new GuideCurveLayer(context, size);
        curve.setTiming(TimingCurve.Timing.EaseOut);

        TVSafeGuideLayer tvSafe2 = new TVSafeGuideLayer(context, size);
        tvSafe2.applyState(reload(tvSafe.saveState()));
        // Both sides go through Color.parseColor, so the test does not depend on the case or
        // format of the returned colour string.
        assertEquals(Color.GREEN, Color.parseColor(tvSafe2.getColor()));
        assertEquals(View.INVISIBLE, tvSafe2.getVisibility());
        GuideCurveLayer curve2 = new GuideCurveLayer(context, size);
        // Checks that the default timing is not EaseOut, so the later assertion proves the value
        // came from the reloaded state.
        assertNotEquals(TimingCurve.Timing.EaseOut, curve2.getTiming());
        curve2.applyState(reload(curve.saveState()));
        assertEquals(TimingCurve.Timing.EaseOut, curve2.getTiming());
    }
}
