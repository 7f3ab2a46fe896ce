/*
 * Exercises the share flow on coloured test projects. ShareView.startShare renders a project in a
 * RenderFormat for a target, the format chooser sends locked qualities to the store, and
 * MediaShareAction hands a file to other apps. setUp runs RenderersTest's own setup so rendering
 * works in the same environment as those tests. The result of a render arrives asynchronously, so
 * the render tests poll: each round drains the main looper, looks for a started activity and
 * sleeps in real time. The store and share-sheet tests act on the dialogs and intents directly.
 */
package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ScreenSizes;
import app.core.ScreenSizes.VideoResolutionType;
import app.project.Project;
import app.render.RenderFormat;
import app.render.RenderersTest;
import app.ui.dialogs.PopupContainer;
import audio.ShadowFileMediaExtractor;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.projectexplorer.CAMovieViewActivity;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes bitmaps drawn during rendering hold real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareViewTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Runs RenderersTest's setup on a throwaway instance, only for the state that setup
        // prepares.
        new RenderersTest().setUp();
    }

    @Test
    @Config(shadows = ShadowFileMediaExtractor.class)
    public void playRendersTheMovieAndOpensThePlayer() throws Exception {
        Project project = RenderersTest.colouredProject("Play");

        new ShareView(activity, null).startShare(project, new PlayTarget(), new RenderFormat("HD - 720p", ScreenSizes.hd720(), "mp4", "public.mpeg-4"));

        Intent started = null;
        // Polls for at most 400 rounds of 25 ms sleep, which is about ten seconds of real time
        // plus looper work. It stops at the first started activity.
        for (int i = 0; i < 400 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
            if (started == null) Thread.sleep(25);
        }
        assertNotNull(started);
        assertEquals(CAMovieViewActivity.class.getName(), started.getComponent().getClassName());
        // The player receives the rendered file as a path in the url extra. A non-empty file there
        // shows the movie was actually written.
        assertTrue(new java.io.File(started.getStringExtra("url")).length() > 0);
        assertTrue(started.getStringExtra("url").endsWith(".mp4"));
    }

    @Test
    public void savingAgainAfterAFrameIsAddedHoldsTheNewFrame() throws Exception {
        Project project = RenderersTest.colouredProject("Again");
        RenderFormat allImages = new RenderFormat("All Images", ScreenSizes.fullHd(), "zip", "com.welvilin.stopmotion.all-images");
        // The coloured project starts with three frames, so the all-images zip holds three
        // entries.
        assertEquals(3, savedZipEntries(project, allImages));

        app.project.Frame frame = new app.project.Frame(app.project.Frame.FrameType.FrameTypeImage);
        // The new frame needs an image on disk, named from its frame name like the others. Copying
        // frame 0's jpg gives it one.
        java.nio.file.Files.copy(project.getFile("frame-" + project.getFrames().get(0).getName() + ".jpg").toPath(), project.getFile("frame-" + frame.getName() + ".jpg").toPath());
        // Inserts at index 3, after the three existing frames, then saves so the next export reads
        // the updated frame list.
        project.getFrameList().insertFrames(java.util.Arrays.asList(frame), java.util.Arrays.asList(3));
        project.save();
        // A fourth entry shows that the export is rebuilt from the saved project and does not
        // reuse the earlier zip.
        assertEquals(4, savedZipEntries(project, allImages));
    }

    /** Saves the project in that format ("Save as") and counts the entries of the zip handed to the save screen. */
    private int savedZipEntries(Project project, RenderFormat format) throws Exception {
        // The save target ends by starting an activity that carries the output file's path in the
        // "video file path" extra.
        new ShareView(activity, null).startShare(project, new SaveTarget(), format);
        Intent save = null;
        for (int i = 0; i < 400 && save == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            save = shadowOf(activity).getNextStartedActivity();
            if (save == null) Thread.sleep(25);
        }
        int entries = 0;
        // Counts entries by walking the zip headers; entry contents are never read.
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.FileInputStream(save.getStringExtra("video file path")))) {
            while (zip.getNextEntry() != null) entries++;
        }
        return entries;
    }

    @Test
    public void lockedQualityOpensTheStoreWhenUnpaid() throws Exception {
        ShareFormatChooser chooser = new ShareFormatChooser(activity, null, RenderersTest.colouredProject("Locked"));
        new PopupContainer(activity, null, chooser).show();
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView rows = chooser.findViewById(R.id.share_items);
        // Item 1 of the chooser's rows is the quality option. Its current selection is kept so the
        // test can show that the locked tap changes nothing.
        FormatOption quality = (FormatOption)chooser.selectedFormat.createItems(activity).get(1);
        Object before = quality.selected;
        // The locked "Best HD" quality, which the chooser offers where the encoder takes Full HD.
        SelectionItem hqItem = new SelectionItem(VideoResolutionType.HQ);
        hqItem.setTitle("Best HD Quality");
        hqItem.locked = true;
        // The locked item is added to the live option list, so the menu built from that list
        // includes it.
        quality.options.add(hqItem);

        // Calls the grid's listener directly for position 1, passing a bare view.
        rows.getOnItemClickListener().onItemClick(rows, new View(activity), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        View hq = findRow(chooser, "Best HD Quality");
        assertNotNull(hq);
        hq.performClick();

        Dialog store = ShadowDialog.getLatestDialog();
        // Compares identities: the latest dialog must be a new one, not the share sheet, and it
        // must be on screen.
        assertTrue(store != sheet && store.isShowing());
        assertEquals(before, quality.selected);
    }

    @Test
    public void shareSheetOffersTheArchiveThroughTheFileProvider() throws Exception {
        Project project = RenderersTest.colouredProject("Sheet");
        java.io.File archive = new java.io.File(activity.getCacheDir(), "Sheet.stopmotionstudiomobile");
        // Three known bytes let the test check that the shared stream reads back this very file.
        java.nio.file.Files.write(archive.toPath(), new byte[] {1, 2, 3});

        new MediaShareAction().launch(activity, project, new RenderFormat("Project", ScreenSizes.empty(), "stopmotionstudiomobile", "com.welvilin.stopmotion.archive"), archive.getPath());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The MIME type is "application/" followed by the format's extension.
        assertEquals("application/stopmotionstudiomobile", send.getType());
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content URI under the app's FileProvider authority. Reading it
        // through the ContentResolver shows that the provider serves it.
        assertEquals("com.welvilin.stopmotionstudio.provider", uri.getAuthority());
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(3, in.readAllBytes().length);
        }
    }

    /** The menu row (parent of the title view) showing title. */
    private static View findRow(View view, String title) {
        // contentEquals compares the characters only, ignoring any spans. The first match in
        // depth-first order wins, and its parent is returned as the clickable row.
        if (view instanceof TextView && title.contentEquals(((TextView)view).getText())) return (View)view.getParent();
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
            View row = findRow(((ViewGroup)view).getChildAt(i), title);
            if (row != null) return row;
        }
        return null;
    }
}
