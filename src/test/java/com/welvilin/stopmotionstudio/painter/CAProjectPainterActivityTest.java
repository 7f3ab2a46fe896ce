package com.welvilin.stopmotionstudio.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.core.FileManager;
import app.core.PreferenceStore;
import app.core.SessionStore;
import app.core.UndoManager;
import app.project.Frame;
import app.project.Project;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class CAProjectPainterActivityTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FileManager.getInstance().init(context);
        PreferenceStore.getInstance().init(context);
        UndoManager.getInstance().setContext(context);
    }

    private CAProjectPainterActivity openPainter() {
        Intent intent = new Intent(context, CAProjectPainterActivity.class).putExtra("FRAME_INDEX", 0);
        CAProjectPainterActivity activity = Robolectric.buildActivity(CAProjectPainterActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean isBlue(int pixel) {
        return Color.blue(pixel) > 180 && Color.red(pixel) < 80 && Color.green(pixel) < 80;
    }

    @Test
    public void strokeIsSavedIntoTheFrameImageAndRestoredWithTheCanvas() throws Exception {
        Project project = new Project(Project.generateFolderPath("Painter"));
        project.create();
        Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
        project.getFrameList().insertFrames(Arrays.asList(frame), Arrays.asList(0));
        Bitmap white = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        String frameFile = "frame-" + frame.getName() + ".jpg";
        try (FileOutputStream out = new FileOutputStream(project.getFile(frameFile))) {
            white.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        project.save();
        SessionStore.getInstance().put("CAProject", project);

        CAProjectPainterActivity painter = openPainter();
        painter.addLayer(painter.createLayer(PainterLayer.LayerType.Drawing));
        shadowOf(Looper.getMainLooper()).idle();
        DrawingLayer layer = (DrawingLayer) painter.getLayers().get(1);
        Brush brush = new Brush();
        brush.setColor(Color.BLUE);
        brush.setSize(30);
        layer.setBrush(brush);
        int w = layer.getWidth();
        int y = layer.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, y, 0));
        for (int i = 2; i <= 9; i++) {
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, w * i / 10f, y, 0));
        }
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, w * 0.9f, y, 0));
        painter.closePainter();

        Bitmap saved = BitmapFactory.decodeFile(project.getFile(frameFile).getPath());
        assertTrue(isBlue(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)));
        assertTrue(!isBlue(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 8)));

        List<PainterLayer> restored = openPainter().getLayers();
        assertEquals(2, restored.size());
        Bitmap canvas = restored.get(1).getThumbnail();
        assertTrue(isBlue(canvas.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2)));
    }
}
