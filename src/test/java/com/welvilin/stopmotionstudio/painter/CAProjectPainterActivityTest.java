/*
 * Exercises the frame painter under Robolectric with native graphics at a fixed 960 by 600
 * landscape mdpi screen. Bitmaps are really drawn, so tests can read pixels and file timestamps.
 * Each test builds a project, registers it under the "CAProject" session key and opens the painter
 * on frame 0. It then acts through taps, synthetic touch events and reflection on private fields.
 * The static tapMenu and layerMenu helpers find popover rows by their visible text and are reused
 * by the guide editor tests. Changes are persisted only by closePainter or by moving to another
 * frame, so asserts on files come after one of those.
 */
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.FileManager;
import app.core.PreferenceStore;
import app.core.SessionStore;
import app.core.UndoManager;
import app.project.Frame;
import app.project.Project;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.frameeditor.ImageProducer;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class CAProjectPainterActivityTest {
    private Context context;

    /**
     * The singletons are re-initialised per test because each test runs with a fresh application
     * context.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FileManager.getInstance().init(context);
        PreferenceStore.getInstance().init(context);
        UndoManager.getInstance().setContext(context);
    }

    private CAProjectPainterActivity openPainter() {
        // FRAME_INDEX 0 opens the first frame; the looper idle lets posted setup finish so
        // getLayers is populated on return.
        Intent intent = new Intent(context, CAProjectPainterActivity.class).putExtra("FRAME_INDEX", 0);
        CAProjectPainterActivity activity = Robolectric.buildActivity(CAProjectPainterActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A project of red, green, blue ... frames, registered as the session's project. */
    private Project projectWithFrames(int count) throws Exception {
        Project project = new Project(Project.generateFolderPath("Painter"));
        project.create();
        ImageProducer producer = new ImageProducer(project);
        List<Frame> frames = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < count; i++) {
            Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
            Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i % 3]);
            producer.renderAllTypes(bitmap, 0f, frame);
            frames.add(frame);
            indexes.add(i);
        }
        // The two lists are paired by position, so frame i lands at index i.
        project.getFrameList().insertFrames(frames, indexes);
        project.save();
        SessionStore.getInstance().put("CAProject", project);
        return project;
    }

    private static View titled(View view, String title) {
        // contentEquals compares characters, so a styled or Spannable label still matches a plain
        // title; the match must be exact and whole.
        if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) return view;
        // The instanceof test sits in the loop condition, so leaves other than TextView end the
        // search at once. The walk is depth-first and returns the first match in child order, or
        // null if the title is absent.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = titled(((ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the row of the open popover menu (the last one in the painter's container). */
    static void tapMenu(PainterActivity painter, String title) {
        ViewGroup container = painter.findViewById(R.id.container);
        // The title must exist in that popover; otherwise row is null and the loop below fails.
        View row = titled(container.getChildAt(container.getChildCount() - 1), title);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        // idleFor also advances the clock by 500 ms, so runnables posted with a delay run too, not
        // only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps the layer in the layer list: the active one opens its menu, where the item is tapped. */
    static void layerMenu(PainterActivity painter, int index, String title) {
        DragSortGridView grid = painter.findViewById(R.id.layerViewList);
        // A fresh item view from the adapter is clicked with position and id both set to index,
        // mirroring a tap on that layer's cell.
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
        shadowOf(Looper.getMainLooper()).idle();
        tapMenu(painter, title);
    }

    /** Adds a text layer and opens its format panel on the text tab. */
    private static TextConfiguration formatNewTextLayer(CAProjectPainterActivity painter) {
        // Adding makes the new text layer the one the format button configures; tab 5 is then
        // chosen on the panel's TabLayout.
        painter.addLayer(painter.createLayer(PainterLayer.LayerType.Text));
        painter.findViewById(R.id.formatButton).performClick();
        ((com.google.android.material.tabs.TabLayout) painter.findViewById(R.id.cacvh_tabs)).getTabAt(5).select();
        ViewGroup holder = painter.findViewById(R.id.configHolderView);
        // The panel's content object is private, so it is pulled by reflection from the first
        // child of configHolderView.
        return ReflectionHelpers.getField(holder.getChildAt(0), "content");
    }

    private static boolean isBlue(int pixel) {
        // Loose bounds allow for JPEG loss and stroke edges: pure blue (0,0,255) passes, while
        // white (255,255,255) fails on its red channel.
        return Color.blue(pixel) > 180 && Color.red(pixel) < 80 && Color.green(pixel) < 80;
    }

    @Test
    public void strokeIsSavedIntoTheFrameImageAndRestoredWithTheCanvas() throws Exception {
        // The frame file is written by hand as a 1280 by 720 white JPEG named frame-<name>.jpg,
        // the same name read back after closing.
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
        // Index 1 is the new drawing layer; index 0 holds the frame image.
        DrawingLayer layer = (DrawingLayer) painter.getLayers().get(1);
        Brush brush = new Brush();
        brush.setColor(Color.BLUE);
        brush.setSize(30);
        layer.setBrush(brush);
        int w = layer.getWidth();
        int y = layer.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // The stroke runs along the vertical middle from 10% to 90% of the width, with moves at
        // 20% through 90%. For a width of 1280 that is x from 128 to 1152 through steps of 128.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, y, 0));
        for (int i = 2; i <= 9; i++) {
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, w * i / 10f, y, 0));
        }
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, w * 0.9f, y, 0));
        painter.closePainter();

        Bitmap saved = BitmapFactory.decodeFile(project.getFile(frameFile).getPath());
        // The centre lies on the 30-pixel stroke, while one eighth of the height is far above it
        // and stays white.
        assertTrue(isBlue(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)));
        assertTrue(!isBlue(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 8)));

        // Reopening must rebuild both the frame layer and the drawing layer from disk, and the
        // drawing's thumbnail must still show the stroke.
        List<PainterLayer> restored = openPainter().getLayers();
        assertEquals(2, restored.size());
        Bitmap canvas = restored.get(1).getThumbnail();
        assertTrue(isBlue(canvas.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2)));
    }

    @Test
    public void closingWithoutAChangeWritesNothing() throws Exception {
        Project project = projectWithFrames(1);
        CAProjectPainterActivity painter = openPainter();
        DrawingLayer layer = (DrawingLayer) painter.createLayer(PainterLayer.LayerType.Drawing);
        painter.addLayer(layer);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // points at uneven fractions of the canvas, as a finger leaves them
        for (int i = 0; i <= 30; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 30 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, 10.37f + i * 23.11f, 300.58f - i * 7.13f, 0));
        }
        painter.closePainter();
        String name = project.getFrameList().getFrame(0).getName();
        java.io.File canvas = project.getFile("canvas-" + name + ".cv2"), frame = project.getFile("frame-" + name + ".jpg");
        // Both files are stamped with 1000 ms so any rewrite by the second close would change
        // lastModified.
        canvas.setLastModified(1000);
        frame.setLastModified(1000);

        openPainter().closePainter();
        assertEquals(1000, canvas.lastModified());
        assertEquals(1000, frame.lastModified());
    }

    @Test
    public void addLayerMenuAddsATextLayerAndGatesDrawing() throws Exception {
        projectWithFrames(1);
        CAProjectPainterActivity painter = openPainter();
        painter.findViewById(R.id.addLayerButton).performClick();
        // Add Drawing must open the store dialog rather than add a layer; the Text row then adds a
        // TextLayer above the frame at index 1.
        tapMenu(painter, "Add Drawing");
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.vg_store_content) != null);
        painter.findViewById(R.id.addLayerButton).performClick();
        tapMenu(painter, "Text");
        assertEquals(2, painter.getLayers().size());
        assertTrue(painter.getLayers().get(1) instanceof TextLayer);
    }

    @Test
    public void layerMenuHidesCopiesPastesAndDeletes() throws Exception {
        projectWithFrames(1);
        CAProjectPainterActivity painter = openPainter();
        painter.addLayer(painter.createLayer(PainterLayer.LayerType.Shape));
        PainterLayer shape = painter.getLayers().get(1);
        // The alpha is set before copying so the pasted layer can be checked for carrying it over.
        shape.setAlpha(0.5f);
        layerMenu(painter, 1, "Hide");
        assertEquals(View.INVISIBLE, shape.getVisibility());
        layerMenu(painter, 1, "Copy");
        // The paste lands at index 2 above the copied shape, making three layers; deleting index 2
        // brings the count back to two.
        layerMenu(painter, 1, "Paste");
        assertEquals(3, painter.getLayers().size());
        assertEquals(0.5f, painter.getLayers().get(2).getAlpha(), 0.01f);
        layerMenu(painter, 2, "Delete");
        assertEquals(2, painter.getLayers().size());
    }

    @Test
    public void cancelledFormatPanelRestoresTheLayer() throws Exception {
        projectWithFrames(1);
        CAProjectPainterActivity painter = openPainter();
        TextConfiguration content = formatNewTextLayer(painter);
        TextLayer text = (TextLayer) painter.getLayers().get(1);
        // the font tab lists the bundled fonts by their first word and sets the one picked
        FontSelectionView fonts = (FontSelectionView) content.createTabView(0);
        com.welvilin.stopmotionstudio.ui.configuration.SelectionItem typewriter = ReflectionHelpers.<java.util.List<com.welvilin.stopmotionstudio.ui.configuration.SelectionItem>>getField(fonts, "items").get(1);
        assertEquals("Typewriter", typewriter.getTitle());
        fonts.onItemSelected(typewriter);
        assertEquals("Typewriter", text.getTextFont());
        ConfigurationSliderView rotation = ReflectionHelpers.getField(content, "rotationSlider");
        // The slider change reaches the layer only after the looper runs, hence the idle before
        // the angle check.
        rotation.setValue(90, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90f, text.getAngle(), 0.01f);
        // Cancel must restore the angle from before the panel opened, which is 0 for a new text
        // layer.
        painter.findViewById(R.id.cacvh_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, text.getAngle(), 0.01f);
    }

    @Test
    public void colorPickerGridSetsTheTextColor() throws Exception {
        projectWithFrames(1);
        CAProjectPainterActivity painter = openPainter();
        TextConfiguration content = formatNewTextLayer(painter);
        TextLayer text = (TextLayer) painter.getLayers().get(1);
        // Tab 4 is built so toggleTwo exists; its tap opens the colour picker dialog with the
        // grid.
        content.createTabView(4);
        content.toggleTwo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the grid tab: a row of grays, then hue across and saturation down; the first hue cell is red
        ViewGroup grid = ShadowDialog.getLatestDialog().findViewById(R.id.colorpicker_grid);
        // The grey row has twelve cells, so child 12 is the first hue cell, red; btnRight then
        // confirms the pick.
        grid.getChildAt(12).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Upper-casing makes the check independent of the hex case the layer stores.
        assertEquals("#FF0000", text.getTextColor().toUpperCase());
    }

    @Test
    public void undoMenuUndoesAndRedoesAnAddedLayer() throws Exception {
        projectWithFrames(1);
        CAProjectPainterActivity painter = openPainter();
        painter.addLayer(painter.createLayer(PainterLayer.LayerType.Shape));
        // A long press on the undo button opens the popover with the Undo and Redo rows.
        painter.findViewById(R.id.undoButton).performLongClick();
        tapMenu(painter, "Undo");
        assertEquals(1, painter.getLayers().size());
        painter.findViewById(R.id.undoButton).performLongClick();
        tapMenu(painter, "Redo");
        assertEquals(2, painter.getLayers().size());
    }

    @Test
    public void nextFrameSavesTheCanvasAndTheFrameSelectorSwitchesFrames() throws Exception {
        Project project = projectWithFrames(3);
        CAProjectPainterActivity painter = openPainter();
        String first = project.getFrameList().getFrame(0).getName();
        painter.addLayer(painter.createLayer(PainterLayer.LayerType.Shape));
        // Moving on writes the first frame's canvas file and loads the next frame with only its
        // base layer, hence one layer and the file check below.
        painter.findViewById(R.id.buttonNextFrame).performClick();
        TextView current = painter.findViewById(R.id.buttonCurrentFrame);
        assertEquals("2 / 4", current.getText().toString());
        assertEquals(1, painter.getLayers().size());
        assertTrue(project.getFile("canvas-" + first + ".cv2").exists());
        current.performClick();
        // the selector's strip moves the project's current frame; Done edits that frame
        project.getFrameList().setCurrentFrame(project.getFrameList().getFrame(2));
        painter.findViewById(R.id.cacvh_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 / 4", current.getText().toString());
    }

    @Test
    public void magicEraserOffersOnlyTheEraserAndRevealsTheChosenMaskingFrame() throws Exception {
        Project project = projectWithFrames(2);
        // MAGIC_ERASER hides the draw button and shows Done, leaving the eraser as the only tool.
        Intent intent = new Intent(context, CAProjectPainterActivity.class).putExtra("FRAME_INDEX", 0).putExtra("MAGIC_ERASER", true);
        CAProjectPainterActivity painter = Robolectric.buildActivity(CAProjectPainterActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, painter.findViewById(R.id.drawButton).getVisibility());
        assertEquals(View.VISIBLE, painter.findViewById(R.id.doneButton).getVisibility());
        painter.findViewById(R.id.CAImageButtonMaskFrame).performClick();
        // Choosing frame 1, the green one, as the mask puts it under layer 0, whose thumbnail
        // centre must read green. The project's current index must still be 0 afterwards, so the
        // edited frame stays frame 0.
        project.getFrameList().setCurrentFrame(project.getFrameList().getFrame(1));
        painter.findViewById(R.id.cacvh_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap under = painter.getLayers().get(0).getThumbnail();
        int pixel = under.getPixel(under.getWidth() / 2, under.getHeight() / 2);
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60);
        assertEquals(0, project.getFrameList().getCurrentIndex());
    }
}
