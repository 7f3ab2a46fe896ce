/*
 * Checks FileManager's cache cleanup on the Robolectric application. Removing one named cache
 * folder must leave the other cache folders in place. Clearing the cache folders must empty them,
 * remove the external_files folder under the files directory, and leave the shared directory
 * intact. The write helper creates any missing parent folders and stores the file's own name as
 * its content.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FileManager files = FileManager.getInstance();

    @Before
    public void setUp() {
        files.init(context);
    }

    private static File write(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void namedCacheFolderIsRemovedWithItsContentOthersStay() throws Exception {
        File undo = write(files.getCacheSubdirectory("undocache"), "a/frame.jpg");
        File imported = write(files.getCacheSubdirectory("import"), "clip.m4a");
        files.deleteCacheFile("undocache");
        // The file sits in a subfolder, so its grandparent is the undocache folder itself, which
        // must be gone together with everything in it.
        assertFalse(undo.getParentFile().getParentFile().exists());
        assertTrue(imported.exists());
    }

    @Test
    public void startCleanUpEmptiesTheCacheFolders() throws Exception {
        File cached = write(files.getCacheSubdirectory("audiocache"), "x/clip.pcm");
        File external = write(new File(context.getFilesDir(), "external_files"), "movie.mp4");
        File shared = write(files.getSharedDirectory(), "kept.txt");
        files.clearCacheFolders();
        assertFalse(cached.exists());
        // The external_files folder itself must be gone, not only the file inside it.
        assertFalse(external.getParentFile().exists());
        assertTrue(shared.exists());
    }
}
