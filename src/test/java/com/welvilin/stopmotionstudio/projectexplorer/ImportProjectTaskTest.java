/*
 * Drives ImportProjectTask directly, without the explorer's UI. setUp initialises the file,
 * preference and project singletons against a bare activity and calls reload on the store. sample
 * builds a one-frame project on disk, and archive zips that project's folder into the cache and
 * returns its file Uri for importProject. The Import subclass exposes the task's error, which is
 * how a refused import is told apart from a successful one.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import app.core.FileManager;
import app.core.PreferenceStore;
import app.project.Frame;
import app.project.Project;
import app.project.ProjectStore;
import data.PropertyMap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportProjectTaskTest {
    private Activity activity;

    /** The import task as the explorer runs it, with its error readable. */
    private class Import extends ImportProjectTask {
        Import(String name) {
            super(activity, name);
        }

        /**
         * error is inherited from ImportProjectTask; it stays null after a successful import and
         * holds the cause when importProject returns null.
         */
        Exception error() {
            return error;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        FileManager.getInstance().init(activity.getApplication());
        PreferenceStore.getInstance().init(activity.getApplication());
        ProjectStore.getInstance().reload();
    }

    /** A project archive: a zip whose root is the project folder's content. */
    private Uri archive(Project project, String fileName) throws Exception {
        File file = new File(activity.getCacheDir(), fileName);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries are named by file name only, so the project's files sit at the zip root; the
            // project folder must be flat, because a subfolder would reach readAllBytes, which
            // throws on a directory.
            for (File item : new File(project.getLocation()).listFiles()) {
                zip.putNextEntry(new ZipEntry(item.getName()));
                zip.write(Files.readAllBytes(item.toPath()));
                zip.closeEntry();
            }
        }
        return Uri.fromFile(file);
    }

    private Project sample(String name) throws Exception {
        Project project = new Project(Project.generateFolderPath(name));
        project.create();
        Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
        frame.setHold(2);
        // The image frame goes in at index 0 with hold 2, and its frame-<name>.jpg file is written
        // so the archive carries the image too.
        project.getFrameList().insertFrames(Collections.singletonList(frame), Collections.singletonList(0));
        Files.write(project.getFile("frame-" + frame.getName() + ".jpg").toPath(), new byte[] {1, 2, 3});
        project.save();
        return project;
    }

    @Test
    public void archiveRoundTrip() throws Exception {
        Project project = sample("Source");
        Import task = new Import("Holiday.stopmotionstudiomobile");
        task.importProject(archive(project, "Holiday.stopmotionstudiomobile"));
        assertNull(task.error());

        // The folder name takes the archive's base name with the .stopmotion extension, so
        // Holiday.stopmotionstudiomobile is imported as Holiday.stopmotion.
        Project imported = new Project(new File(ProjectStore.getInstance().getProjectsPath(), "Holiday.stopmotion").getPath());
        imported.load();
        assertTrue(ProjectStore.getInstance().isDirty());
        Frame frame = imported.getFrameList().getFrame(0);
        assertEquals(project.getFrameList().getFrame(0).getName(), frame.getName());
        assertEquals(2, frame.getHold());
        // The frame after the image is of capture type, so the list read back holds more than the
        // one image frame.
        assertEquals(Frame.FrameType.FrameTypeCapture, imported.getFrameList().getFrame(1).getType());
        assertTrue(imported.getFile("frame-" + frame.getName() + ".jpg").exists());
    }

    @Test
    public void newerVersionOrMalformedArchiveIsRefused() throws Exception {
        Project project = sample("Newer");
        PropertyMap properties = project.readFile(Project.PROJECT_FILE);
        // Raising VERSION one above FORMAT_VERSION makes the archive look written by a newer
        // format.
        properties.put("VERSION", Project.FORMAT_VERSION + 1);
        project.saveDocument(properties, Project.PROJECT_FILE);
        Import newer = new Import("Newer.stopmotionstudiomobile");
        assertNull(newer.importProject(archive(project, "Newer.stopmotionstudiomobile")));
        assertTrue(newer.error().getMessage().contains("newer version"));

        File junk = new File(activity.getCacheDir(), "junk.stopmotionstudiomobile");
        Files.write(junk.toPath(), "not a zip".getBytes("UTF-8"));
        Import malformed = new Import("junk.stopmotionstudiomobile");
        assertNull(malformed.importProject(Uri.fromFile(junk)));
        assertTrue(malformed.error().getMessage().startsWith("Unknown file format"));

        // A single entry shows that neither refused import left a folder behind in the projects
        // directory.
        assertEquals(1, new File(ProjectStore.getInstance().getProjectsPath()).list().length);
    }
}
