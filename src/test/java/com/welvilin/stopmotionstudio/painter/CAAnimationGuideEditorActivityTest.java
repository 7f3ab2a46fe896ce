/*
 * Drives the animation guide editor under Robolectric. Each test saves an empty project under the
 * "CAProject" session key, then launches the editor with a 640 by 360 previewFrameRect extra. It
 * idles the main looper so posted setup has run before layers are read. The tests cover guide
 * settings surviving a close and reopen, the chooser disabling a second grid and gating other
 * guides behind the store, picking a project image for an image guide, and the move button after
 * the last guide is gone. The find and layerMenu helpers are borrowed from other test classes.
 */
package com.welvilin.stopmotionstudio.painter;

import static com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivityTest.find;
import static com.welvilin.stopmotionstudio.painter.CAProjectPainterActivityTest.layerMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import app.core.FileManager;
import app.core.PreferenceStore;
import app.core.SessionStore;
import app.core.UndoManager;
import app.project.Project;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CAAnimationGuideEditorActivityTest {
    private Context context;

    /**
     * The singletons are re-initialised per test because Robolectric gives each test a fresh
     * application, and these stores hold the context they were given.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FileManager.getInstance().init(context);
        PreferenceStore.getInstance().init(context);
        UndoManager.getInstance().setContext(context);
    }

    /** A saved, empty project, registered as the session's project. */
    private static Project sessionProject() throws Exception {
        // create then save makes the folder and its saved state exist on disk before any editor
        // reads the project from the session.
        Project project = new Project(Project.generateFolderPath("Guides"));
        project.create();
        project.save();
        SessionStore.getInstance().put("CAProject", project);
        return project;
    }

    private CAAnimationGuideEditorActivity openEditor() {
        Intent intent = new Intent(context, CAAnimationGuideEditorActivity.class).putExtra("previewFrameRect", new Rect(0, 0, 640, 360));
        // setup() drives the activity through create, start and resume; the extra Rect is only
        // read from the intent.
        CAAnimationGuideEditorActivity editor = Robolectric.buildActivity(CAAnimationGuideEditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @Test
    public void guidesAreSavedAndReloadedWithTheirSettings() throws Exception {
        sessionProject();

        CAAnimationGuideEditorActivity editor = openEditor();
        // Without saved guides the bundled sample (one grid) is loaded.
        List<PainterLayer> layers = editor.getLayers();
        assertEquals(1, layers.size());
        GuideGridLayer grid = (GuideGridLayer) layers.get(0);
        // Alpha is left alone here, so the 0.5 checked after reload is the value the sample grid
        // already carries and kept through the save.
        grid.setRowsAndColumns(5);
        grid.setColor("#ff0000");
        // Closing writes the guides. The second openEditor builds fresh layers from disk, so
        // matching values prove a round trip rather than reuse of the same objects.
        editor.closePainter();

        List<PainterLayer> reloaded = openEditor().getLayers();
        assertEquals(1, reloaded.size());
        GuideGridLayer grid2 = (GuideGridLayer) reloaded.get(0);
        assertEquals(5, grid2.getRowsAndColumns());
        // Going through Color.parseColor makes the check independent of how the hex string is
        // stored; "#ff0000" and "#FF0000" both give Color.RED.
        assertEquals(Color.RED, Color.parseColor(grid2.getColor()));
        assertEquals(0.5f, grid2.getAlpha(), 0.01f);
    }

    @Test
    public void guideChooserOffersTheGridOnceAndGatesTheOtherGuides() throws Exception {
        sessionProject();
        CAAnimationGuideEditorActivity editor = openEditor();
        // In this test, tapping the close button is what brings up the dialog holding the
        // GuideSelectionView.
        editor.findViewById(R.id.button_painter_canvas_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        GuideSelectionView guides = find(chooser, GuideSelectionView.class);
        // The item list is private, so it is read by reflection; item 0 is the grid entry.
        List<SelectionItem> items = ReflectionHelpers.getField(guides, "items");
        // the sample already holds a grid
        assertFalse(items.get(0).isEnabled());
        androidx.recyclerview.widget.RecyclerView carousel = find(guides, androidx.recyclerview.widget.RecyclerView.class);
        // Tapping a non-grid guide must open the store dialog and add no layer, hence the count of
        // 1 below.
        carousel.getChildAt(1).performClick();                       // TV-Safe
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.vg_store_content));
        assertEquals(1, editor.getLayers().size());
    }

    @Test
    public void imageGuidePanelListsTheProjectMediaAndSetsTheChosenImage() throws Exception {
        Project project = sessionProject();
        // A 16 by 9 PNG named image_1.png in the project folder gives the media panel exactly one
        // entry, which is child 0 below.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(project.getFile("image_1.png"))) {
            android.graphics.Bitmap.createBitmap(16, 9, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Robolectric's MimeTypeMap starts with no mappings, so without this the ".png" extension
        // would map to no MIME type.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        // insertLayer at index 1 places the image guide above the sample grid, which is why layer
        // 1 is read at the end.
        CAAnimationGuideEditorActivity editor = openEditor();
        // the paid path: addLayer's gate hands the layer on to insertLayer
        ReflectionHelpers.callInstanceMethod(PainterActivity.class, editor, "insertLayer",
                ReflectionHelpers.ClassParameter.from(PainterLayer.class, editor.createLayer(PainterLayer.LayerType.GuideMediaImage)),
                ReflectionHelpers.ClassParameter.from(int.class, 1));
        shadowOf(Looper.getMainLooper()).idle();
        // The format button fills configHolderView with the active layer's panel, here the project
        // media list.
        editor.findViewById(R.id.formatButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PainterMediaSelectionView media = find(editor.findViewById(R.id.configHolderView), PainterMediaSelectionView.class);
        find(media, androidx.recyclerview.widget.RecyclerView.class).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("image_1.png", ((GuideImageLayer) editor.getLayers().get(1)).getMediaName());
    }

    @Test
    public void moveButtonSwitchesToPanAfterTheOnlyGuideIsDeleted() throws Exception {
        sessionProject();
        CAAnimationGuideEditorActivity editor = openEditor();
        // Deleting layer 0 removes the sample grid, the only guide, leaving an empty layer list.
        layerMenu(editor, 0, "Delete");
        assertEquals(0, editor.getLayers().size());
        // With no guide left to move, the button still selects and the zoom view becomes enabled,
        // meaning the tap switched the editor to panning.
        editor.findViewById(R.id.moveButton).performClick();
        assertTrue(editor.findViewById(R.id.moveButton).isSelected());
        assertTrue(editor.findViewById(R.id.zoomView).isEnabled());
    }
}
