package com.welvilin.stopmotionstudio.projectexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.PreferenceStore;
import app.core.SessionStore;
import app.project.Project;
import app.project.ProjectStore;
import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class CAProjectExplorerActivityTest {

    @Before
    public void setUp() {
        // Not the first run: no welcome screen on top of the explorer.
        PreferenceStore.getInstance().putBoolean("isWelcomeShown", true);
        ProjectStore.getInstance().reload();
    }

    private static CAProjectExplorerActivity explorer(Intent intent) {
        return Robolectric.buildActivity(CAProjectExplorerActivity.class, intent).setup().get();
    }

    private static RecyclerView grid(CAProjectExplorerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.projectlist);
        list.measure(0, 0);
        list.layout(0, 0, 1200, 4000);
        return list;
    }

    /** The tile showing this name, or null. */
    private static View tile(CAProjectExplorerActivity activity, String name) {
        RecyclerView list = grid(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.project_item_name)).getText().toString())) return item;
        }
        return null;
    }

    private static Project newProject(String name) throws Exception {
        Project project = new Project(Project.generateFolderPath(name));
        project.create();
        ProjectStore.getInstance().add(project);
        return project;
    }

    private static AlertDialog confirm(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void createThenReopenAProject() {
        CAProjectExplorerActivity activity = explorer(null);
        tile(activity, "New Movie").performClick();
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CAFrameEditorActivity.class.getName(), started.getComponent().getClassName());
        Project created = (Project) SessionStore.getInstance().get("CAProject");
        assertTrue(new File(created.getLocation()).isDirectory());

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
    public void duplicateAddsAProjectToTheGrid() throws Exception {
        Project project = newProject("Castle");
        ShadowStatFs.registerStats(ProjectStore.getInstance().getRootPath(), 100000, 100000, 100000);
        CAProjectExplorerActivity activity = explorer(null);
        int before = grid(activity).getAdapter().getItemCount();
        activity.duplicateProject(project);
        for (int i = 0; i < 50 && grid(activity).getAdapter().getItemCount() == before; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(before + 1, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void importsAnArchiveSentByAnotherApp() throws Exception {
        Project source = newProject("Sent");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File item : new File(source.getLocation()).listFiles()) {
                zip.putNextEntry(new ZipEntry(item.getName()));
                zip.write(Files.readAllBytes(item.toPath()));
                zip.closeEntry();
            }
        }
        ProjectStore.getInstance().delete(source);
        Uri uri = Uri.parse("content://sender/Robot.stopmotionstudiomobile");
        ShadowContentResolver.registerProviderInternal("sender", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return "application/octet-stream"; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        CAProjectExplorerActivity probe = explorer(null);
        Shadows.shadowOf(probe.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes.toByteArray()));

        CAProjectExplorerActivity activity = explorer(new Intent(Intent.ACTION_VIEW, uri));
        for (int i = 0; i < 50 && tile(activity, "My First Movie") == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(tile(activity, "My First Movie"));
    }
}
