/*
 * Robolectric tests for the project explorer activity, driven through its views and dialogs. They
 * cover creating, opening, renaming, deleting, duplicating and importing projects, tab and sort
 * order, the long-press project menu, the store gate, help cards and learn items. Projects,
 * preferences and the current session live in singletons that every activity instance shares,
 * which is why setUp reloads the store before each test. Helpers find views by their visible text
 * and poll the main looper with short sleeps for work finished elsewhere. They return null on
 * timeout, so the assertion that follows reports the failure.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.Localizer;
import app.core.PreferenceStore;
import app.core.SessionStore;
import app.project.Project;
import app.project.ProjectStore;
import app.render.RenderersTest;
import audio.ShadowFileMediaExtractor;
import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.share.CAShareFileSaveActivity;
import com.welvilin.stopmotionstudio.ui.CAWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CAProjectExplorerActivityTest {

    @Before
    public void setUp() {
        // Not the first run: no welcome screen on top of the explorer.
        PreferenceStore.getInstance().putBoolean("isWelcomeShown", true);
        // Reloads so the store matches the project folders on disk before any activity is built.
        // Tests then add their own projects through newProject.
        ProjectStore.getInstance().reload();
    }

    private static CAProjectExplorerActivity explorer(Intent intent) {
        // setup() runs create, start and resume, so the views exist and the grid adapter is bound
        // before a test touches them.
        return Robolectric.buildActivity(CAProjectExplorerActivity.class, intent).setup().get();
    }

    private static RecyclerView grid(CAProjectExplorerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.projectlist);
        // An unspecified measure followed by a 1200×4000 layout makes the RecyclerView create its
        // child tiles. getChildAt only sees laid-out children, so a tile placed beyond that box
        // would not be found.
        list.measure(0, 0);
        list.layout(0, 0, 1200, 4000);
        return list;
    }

    /** The tile showing this name, or null. */
    private static View tile(CAProjectExplorerActivity activity, String name) {
        RecyclerView list = grid(activity);
        // Scans the laid-out tiles in order and compares the full name text. The first match wins,
        // so with duplicate names the topmost tile is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.project_item_name)).getText().toString())) return item;
        }
        return null;
    }

    private static Project newProject(String name) throws Exception {
        // The folder path is derived from the name. create() writes the project, and add()
        // registers it, so an explorer built afterwards shows its tile.
        Project project = new Project(Project.generateFolderPath(name));
        project.create();
        ProjectStore.getInstance().add(project);
        return project;
    }

    private static AlertDialog confirm(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With text, the first EditText found depth-first in the dialog is filled. With null the
        // dialog is only confirmed, as for delete. Idling afterwards runs the work the click
        // posted.
        if (text != null) findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static EditText findEditText(View view) {
        // Depth-first in child order, so the first EditText in the tree wins.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The clickable view (row, card, tile) showing this text under root, else the text itself; null if none. */
    private static View row(View root, String text) {
        // Matches the whole text exactly. It then climbs to the nearest ancestor that has a click
        // listener, so clicking the result fires the row's handler instead of the label's. If no
        // ancestor has one, the label itself is returned.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View v = root;
            while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            return v != null ? v : root;
        }
        // The instanceof test in the loop condition makes a leaf view loop zero times and fall
        // through to null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = row(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static Intent waitStarted(Activity activity) throws InterruptedException {
        Intent started = null;
        // Up to 400 rounds of 25 ms gives about 10 s. The main looper is idled each round so
        // callbacks posted by background work can start the activity; the result is null if
        // nothing starts.
        for (int i = 0; i < 400 && started == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            started = Shadows.shadowOf(activity).getNextStartedActivity();
            if (started == null) Thread.sleep(25);
        }
        return started;
    }

    private static boolean storeShown() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The store sheet is recognised by its button_buy view. Any other latest dialog, or a
        // dismissed one, counts as not shown.
        return sheet != null && sheet.isShowing() && sheet.findViewById(R.id.button_buy) != null;
    }

    /**
     * Joins tile names in child order, each followed by a comma, for example "New
     * Movie,Beta,Alpha,".
     */
    private static String order(CAProjectExplorerActivity activity) {
        RecyclerView list = grid(activity);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.project_item_name)).getText()).append(',');
        }
        return names.toString();
    }

    @Test
    public void createThenReopenAProject() {
        CAProjectExplorerActivity activity = explorer(null);
        // The "New Movie" tile creates a project and starts the frame editor within the click, so
        // the started intent is read without waiting.
        tile(activity, "New Movie").performClick();
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CAFrameEditorActivity.class.getName(), started.getComponent().getClassName());
        // The session entry "CAProject" holds the project passed to the editor.
        Project created = (Project) SessionStore.getInstance().get("CAProject");
        assertTrue(new File(created.getLocation()).isDirectory());

        // A second activity finds the tile by the created name, which shows the project was kept
        // in the shared store.
        CAProjectExplorerActivity again = explorer(null);
        tile(again, created.getName()).performClick();
        assertNotNull(Shadows.shadowOf(again).getNextStartedActivity());
        assertEquals(created.getLocation(), ((Project) SessionStore.getInstance().get("CAProject")).getLocation());
    }

    @Test
    public void renameAndDeleteShowInTheGrid() throws Exception {
        Project project = newProject("Garden");
        CAProjectExplorerActivity activity = explorer(null);
        assertNotNull(tile(activity, "Garden"));

        // The same activity is reused after rename and delete, so the grid must refresh itself
        // without being rebuilt.
        activity.renameProject(project);
        confirm("Beach");
        assertEquals("Beach", project.getName());
        assertNotNull(tile(activity, "Beach"));

        activity.confirmDelete(project);
        confirm(null);
        assertFalse(ProjectStore.getInstance().getProjects().contains(project));
        assertEquals(null, tile(activity, "Beach"));
    }

    @Test
    public void deleteConfirmationShowsTheDeleteIcon() throws Exception {
        Project project = newProject("Meadow");
        explorer(null).confirmDelete(project);
        ImageView icon = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The shadow traces the icon's drawable back to the resource it was created from.
        assertEquals(R.drawable.at_remove, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void renameKeepsTheWholeNameInASafeFolderAsANewProjectWould() throws Exception {
        Project project = newProject("Harbour");
        // The expected name comes from the same folder-path conversion a new project would use on
        // the raw text. The test holds whatever that conversion does with the slash.
        String safe = new Project(Project.generateFolderPath("Sea/Sand")).getName();
        explorer(null).renameProject(project);
        confirm("Sea/Sand");
        assertEquals(safe, project.getName());
    }

    @Test
    public void duplicateAddsAProjectToTheGrid() throws Exception {
        Project project = newProject("Castle");
        // Registers large free-space figures for the project root, in case the duplicate checks
        // the room available.
        ShadowStatFs.registerStats(ProjectStore.getInstance().getRootPath(), 100000, 100000, 100000);
        CAProjectExplorerActivity activity = explorer(null);
        int before = grid(activity).getAdapter().getItemCount();
        activity.duplicateProject(project);
        // Duplication finishes asynchronously, so the test polls up to 50 times. Each round sleeps
        // 100 ms and advances the main looper by 100 ms, about 5 s in all.
        for (int i = 0; i < 50 && grid(activity).getAdapter().getItemCount() == before; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(before + 1, grid(activity).getAdapter().getItemCount());
    }

    /** Writes the project's files as a project archive, then deletes the project. */
    private static void archive(Project source, java.io.OutputStream out) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Each top-level item of the project folder becomes one flat zip entry read whole into
            // memory.
            for (File item : new File(source.getLocation()).listFiles()) {
                zip.putNextEntry(new ZipEntry(item.getName()));
                zip.write(Files.readAllBytes(item.toPath()));
                zip.closeEntry();
            }
        }
        // Deleting the source means the later tile can only come from the import recreating the
        // project.
        ProjectStore.getInstance().delete(source);
    }

    /** The tile that an import adds, once it shows (at most 5 s), or null. */
    private static View importedTile(CAProjectExplorerActivity activity, String name) throws Exception {
        // Polls the same way as the duplicate test, because the import also completes
        // asynchronously.
        for (int i = 0; i < 50 && tile(activity, name) == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return tile(activity, name);
    }

    @Test
    public void importsAnArchiveSentByAnotherApp() throws Exception {
        Project source = newProject("Sent");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        archive(source, bytes);
        Uri uri = Uri.parse("content://sender/Robot.stopmotionstudiomobile");
        // Registers a provider for the "sender" authority so the resolver accepts the URI. Only
        // getType does anything, reporting a generic binary type; the other methods are stubs.
        ShadowContentResolver.registerProviderInternal("sender", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return "application/octet-stream"; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // This first activity exists only to reach a content resolver, where the archive bytes are
        // registered as the stream that opening the URI returns.
        CAProjectExplorerActivity probe = explorer(null);
        Shadows.shadowOf(probe.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes.toByteArray()));

        // A VIEW intent carrying the URI makes the explorer start the import as it launches.
        CAProjectExplorerActivity activity = explorer(new Intent(Intent.ACTION_VIEW, uri));
        // The expected name is neither the file's base name nor the source project's name.
        assertNotNull(importedTile(activity, "My First Movie"));
    }

    @Test
    public void importsAnArchiveOpenedAsAFile() throws Exception {
        Project source = newProject("Sent");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Robot.stopmotionstudiomobile");
        archive(source, new FileOutputStream(file));

        CAProjectExplorerActivity activity = explorer(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertNotNull(importedTile(activity, "My First Movie"));
    }

    @Test
    public void tabsAndSortMenuReorderTheGrid() throws Exception {
        newProject("Beta");
        // The second-long wait gives the two projects different stored dates, since dates only
        // keep whole seconds.
        Thread.sleep(1100); // project dates are kept to the second
        newProject("Alpha");
        CAProjectExplorerActivity activity = explorer(null);
        // On the Recent tab the sort control is hidden and the grid keeps its own order.
        assertFalse(activity.findViewById(R.id.project_browser_sort_selection).isShown());   // Recent keeps its order
        activity.findViewById(R.id.project_browser_learn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.project_browser_learn_content_view).getVisibility());
        activity.findViewById(R.id.project_browser_all).performClick();
        // Choosing the All tab stores index 1 under "projectBrowserLastView".
        assertEquals(1, PreferenceStore.getInstance().getInt("projectBrowserLastView", 0));
        // The create tile stays first in every order. By default Beta, made a second earlier,
        // comes before Alpha, so the dates decide the order.
        assertEquals("New Movie,Beta,Alpha,", order(activity));

        activity.findViewById(R.id.project_browser_sort_selection).performClick();
        // The sort choices are looked up by their text anywhere under the root; picking "Name"
        // puts Alpha before Beta.
        row(activity.findViewById(R.id.project_browser_root), "Name").performClick();
        assertEquals("New Movie,Alpha,Beta,", order(activity));
        // The direction toggle reverses the name order back to Beta before Alpha.
        activity.findViewById(R.id.project_browser_sort_direction).performClick();
        assertEquals("New Movie,Beta,Alpha,", order(activity));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowFileMediaExtractor.class)
    public void projectMenuPlaysSavesAndShares() throws Exception {
        // Registers 1 << 20 for each block figure on "/", in case rendering or saving checks the
        // space available.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        RenderersTest.colouredProject("Film");
        CAProjectExplorerActivity activity = explorer(null);
        // Each step pairs a menu label with the activity it should start. A null class means the
        // result must be a chooser intent instead.
        String[][] steps = {{"Play", CAMovieViewActivity.class.getName()}, {"Save as", CAShareFileSaveActivity.class.getName()}, {"Share", null}};
        for (String[] step : steps) {
            // The long-press menu is opened again for every step.
            tile(activity, "Film").performLongClick();
            row(activity.findViewById(R.id.project_browser_root), step[0]).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // Save as and Share first ask for the format in a sheet.
            if (!"Play".equals(step[0])) ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
            // Polls, because the start may only come after the format sheet's work finishes off
            // the main thread.
            Intent started = waitStarted(activity);
            if (step[1] != null) assertEquals(step[1], started.getComponent().getClassName());
            else assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        }
    }

    @Test
    public void unpaidStoreOpensFromBannerBuyCardAndVideoImport() {
        CAProjectExplorerActivity activity = explorer(null);
        View root = activity.findViewById(R.id.project_browser_root);
        // With no purchase recorded, the banner, the feature-pack card and video import each show
        // the store sheet.
        activity.findViewById(R.id.project_browser_upgrade).performClick();
        assertTrue(storeShown());
        // Dismissing between checks makes the next storeShown prove that a new sheet opened, since
        // a dismissed one no longer counts as showing.
        ShadowDialog.getLatestDialog().dismiss();
        row(root, Localizer.localize("store_title_featurepack")).performClick();
        assertTrue(storeShown());
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.project_browser_import).performClick();
        row(root, "Create Project from Video").performClick();
        assertTrue(storeShown());
        // No activity was started for a result, so the gate stopped the video picker from opening.
        assertEquals(null, Shadows.shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void videoBecomesANewProjectThatOpens() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // The file holds a single byte; the metadata shadow supplies duration and frames for its
        // data source.
        Files.write(file.toPath(), new byte[] {0});
        Uri uri = Uri.fromFile(file);
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "250");
        Bitmap green = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        ShadowMediaMetadataRetriever.addFrame(source, 0, green);
        // MediaMetadataRetriever frame times are in microseconds, so these are 0, 83 and 166 ms
        // within the 250 ms clip. Each is registered at two scaled sizes so the import finds a
        // frame at either size it asks for.
        for (long time : new long[] {0, 83000, 166000}) {
            ShadowMediaMetadataRetriever.addScaledFrame(source, time, 1920, 1080, green);
            ShadowMediaMetadataRetriever.addScaledFrame(source, time, 1280, 720, green);
        }
        CAProjectExplorerActivity activity = explorer(null);

        // The paid path behind the store gate: what the photo picker hands back.
        ReflectionHelpers.callInstanceMethod(activity, "importFromPicker", ReflectionHelpers.ClassParameter.from(Uri.class, uri));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The right button of the sheet that appears confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
        assertEquals(CAFrameEditorActivity.class.getName(), waitStarted(activity).getComponent().getClassName());
        Project created = (Project) SessionStore.getInstance().get("CAProject");
        assertEquals(4, created.getFrameCount()); // the three video frames and the capture frame
        assertTrue(ProjectStore.getInstance().getProjects().contains(created));
    }

    @Test
    public void importMenuRefusesFilesThatAreNoProject() {
        // A provider that reports a zip MIME type for the "picker" authority.
        ShadowContentResolver.registerProviderInternal("picker", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return "application/zip"; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        CAProjectExplorerActivity activity = explorer(null);
        activity.findViewById(R.id.project_browser_import).performClick();
        row(activity.findViewById(R.id.project_browser_root), "Import Project").performClick();
        // The Import Project item asks for a file with ACTION_GET_CONTENT and expects a result.
        Intent request = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        int before = ProjectStore.getInstance().getProjects().size();

        // Feeding the picker result back shows that a zip type alone does not make the file a
        // project: an error dialog appears instead.
        Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/a.zip")));
        assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Unknown file format"));
        // The refused file adds nothing, so the project count is unchanged.
        assertEquals(before, ProjectStore.getInstance().getProjects().size());
    }

    @Test
    public void skoletubeLoginLinkKeepsTheLogin() {
        explorer(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/skoletube/login?token=abc")));
        // The token query parameter of the login link is stored under "skoletube_token".
        assertEquals("abc", PreferenceStore.getInstance().getString("skoletube_token", null));
    }

    @Test
    public void cardsShowTheTourTheManualAndQuickTips() {
        CAProjectExplorerActivity activity = explorer(null);
        // The container hosts the help card overlay and is empty again once a card closes.
        ViewGroup overlay = activity.findViewById(R.id.container);
        row(activity.findViewById(R.id.project_browser_template_grid), "Let's Make a Movie!").performClick();
        assertNotNull(row(overlay, Localizer.localize("help_info_title_first_steps_1")));
        // Seven Next clicks go from page 1 to page 8, and Done then closes the overlay.
        for (int page = 1; page < 8; page++) row(overlay, "Next").performClick();
        row(overlay, "Done").performClick();
        assertEquals(0, overlay.getChildCount());

        View learn = activity.findViewById(R.id.project_browser_learn_categories);
        row(learn, "Need more information. Let's check the manual.").performClick();
        assertEquals(CAWebView.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.project_browser_learn).performClick();
        // After switching to the Learn tab, its categories are measured and laid out so their
        // child rows exist for the text lookup.
        learn.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), 0);
        learn.layout(0, 0, 1200, 4000);
        row(learn, Localizer.localize("help_info_title_capture")).performClick();
        assertNotNull(row(overlay, "Done"));
    }

    @Test
    public void learnItemsNeedTheNetworkThenOpenPageOrMovie() {
        CAProjectExplorerActivity activity = explorer(null);
        activity.findViewById(R.id.project_browser_learn).performClick();
        View learn = activity.findViewById(R.id.project_browser_learn_categories);
        learn.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), 0);
        learn.layout(0, 0, 1200, 4000);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null capabilities on the active network make the device look offline: a toast appears
        // and nothing starts.
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
        row(learn, "Getting Started").performClick();
        assertEquals("The Internet connection appears to be offline.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, Shadows.shadowOf(activity).getNextStartedActivity());

        // Capabilities that include INTERNET count as online, so the same item now opens its page.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        row(learn, "Getting Started").performClick();
        Intent page = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CAWebView.class.getName(), page.getComponent().getClassName());
        // The page comes from the app's assets, while the movie's URL names a raw resource.
        assertEquals("file:///android_asset/learn/getting_started.html", page.getStringExtra("url"));
        row(learn, "First Movie").performClick();
        Intent movie = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CAMovieViewActivity.class.getName(), movie.getComponent().getClassName());
        assertTrue(movie.getStringExtra("url").endsWith("raw/idle_thumb_shorter"));
    }
}
