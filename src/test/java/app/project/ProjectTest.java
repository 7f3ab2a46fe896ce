package app.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.core.FileManager;
import app.core.PreferenceStore;
import app.core.ScreenSizes.VideoResolutionType;
import audio.AudioClip;
import core.FrameSelection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest {
    private final ProjectStore store = ProjectStore.getInstance();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        FileManager.getInstance().init(context);
        PreferenceStore.getInstance().init(context);
        store.reload();
    }

    /** A new project holding the capture frame and two pictures (the second with a hold and audio). */
    private Project newProject(String name) throws Exception {
        Project project = new Project(Project.generateFolderPath(name));
        project.create();
        Frame first = new Frame(Frame.FrameType.FrameTypeImage);
        Frame second = new Frame(Frame.FrameType.FrameTypeImage);
        second.setHold(3);
        second.setAudio(new AudioClip("Boing", "boing.m4a", 1200, AudioClip.ClipType.SoundEffect));
        project.getFrameList().insertFrames(Arrays.asList(first, second), Arrays.asList(0, 1));
        Files.write(project.getFile("frame-" + first.getName() + ".jpg").toPath(), new byte[] {1, 2, 3});
        project.save();
        return project;
    }

    private static List<String> names(FrameList frames) {
        List<String> names = new ArrayList<>();
        for (Frame frame : frames) names.add(frame.getName());
        return names;
    }

    @Test
    public void saveThenLoadGivesTheSameProject() throws Exception {
        Project project = newProject("Film");
        project.setFrameRate(15);
        project.setResolution(VideoResolutionType.UHDTV);
        project.setMaskName("1:1");
        project.setMaskAspectRatio(1.0);
        project.setEffect(4);
        project.setFadeInIndex(2);
        project.getFrameList().setCurrentFrame(project.getFrameList().getFrame(1));
        project.save();

        Project loaded = new Project(project.getLocation());
        loaded.load();
        assertEquals("Film", loaded.getName());
        assertEquals(15, loaded.getFrameRate());
        assertEquals(VideoResolutionType.UHDTV, loaded.getResolution());
        assertEquals("1:1", loaded.getMaskName());
        assertEquals(1.0, loaded.getAspectRatio(), 1e-9);
        assertEquals(4, loaded.getEffect());
        assertEquals(2, loaded.getFadeInIndex());
        assertEquals(names(project.getFrameList()), names(loaded.getFrameList()));
        assertEquals(Frame.FrameType.FrameTypeCapture, loaded.getFrameList().getFrame(2).getType());
        assertEquals(3, loaded.getFrameList().getFrame(1).getHold());
        AudioClip audio = loaded.getFrameList().getFrame(1).getAudio();
        assertEquals("boing.m4a", audio.getFileName());
        assertEquals(1200, audio.getDuration());
        assertNull(loaded.getFrameList().getFrame(0).getAudio());
        assertEquals(1, loaded.getFrameList().getCurrentIndex());
        assertTrue(store.isDirty());
    }

    @Test
    public void renameDeleteAndRecentlyDeletedCleanUp() throws Exception {
        Project project = newProject("One");
        newProject("Two");
        store.add(project);
        assertFalse(project.renameTo("Two"));
        assertTrue(project.renameTo("Three"));
        assertEquals("Three", project.getName());
        store.save();
        assertTrue(store.getProjects().contains(project));

        store.delete(project);
        assertFalse(new File(project.getLocation()).exists());
        assertFalse(store.getProjects().contains(project));
        File deleted = new File(ProjectStore.getRecentlyDeletedFolder(), "Three.stopmotion");
        assertTrue(deleted.isDirectory());

        File old = new File(ProjectStore.getRecentlyDeletedFolder(), "Old.stopmotion");
        old.mkdirs();
        old.setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        ProjectStore.checkRecentlyDeletedFolder();
        assertFalse(old.exists());
        assertTrue(deleted.exists());
    }

    @Test
    public void frameListEditsAndTheirUndo() throws Exception {
        FrameList frames = newProject("Edit").getFrameList();
        Frame a = frames.getFrame(0), b = frames.getFrame(1), capture = frames.getFrame(2);
        Frame c = new Frame(Frame.FrameType.FrameTypeImage);
        frames.setCurrentFrame(b);
        assertEquals(2, frames.getInsertIndex());
        frames.insertFrames(Arrays.asList(c), Arrays.asList(frames.getInsertIndex()));
        assertEquals(Arrays.asList(a, b, c, capture), frames.getFrames());

        // Move right, then the editor's undo: range (index - length, length) back to location.
        frames.moveFrames(new FrameSelection(0, 2), 3);
        assertEquals(Arrays.asList(c, a, b, capture), frames.getFrames());
        frames.moveFrames(new FrameSelection(1, 2), 0);
        assertEquals(Arrays.asList(a, b, c, capture), frames.getFrames());

        frames.reverseFrames(new FrameSelection(0, 3));
        assertEquals(Arrays.asList(c, b, a, capture), frames.getFrames());
        frames.reverseFrames(new FrameSelection(0, 3));

        // Removal keeps the capture frame; the undo re-inserts at the old indexes.
        frames.removeFrames(Arrays.asList(a, c, capture));
        assertEquals(Arrays.asList(b, capture), frames.getFrames());
        frames.insertFrames(Arrays.asList(a, c), Arrays.asList(0, 2));
        assertEquals(Arrays.asList(a, b, c, capture), frames.getFrames());
        assertEquals(5, frames.getExpandedFrames().size());
    }
}
