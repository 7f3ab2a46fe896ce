/*
 * Checks ZipExtractor on archives built in memory. Folder and file entries must be written under
 * the destination, and entries under __MACOSX must be skipped. Files whose folder has no entry of
 * its own must still get their folder. An entry whose path leads out of the destination must raise
 * SecurityException with nothing written.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipExtractorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Takes names and texts in pairs; a null text gives an entry without data, as the folder entry
     * p/ uses.
     */
    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
                if (namesAndTexts[i + 1] != null) zos.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                zos.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void extractsFoldersAndFilesButSkipsMacMetadata() throws Exception {
        File out = tmp.newFolder("out");
        byte[] data = zip("p/", null, "p/project.plist", "<plist/>", "__MACOSX/p/._x", "junk");
        new ZipExtractor().extract(new ByteArrayInputStream(data), out.getPath(), null);
        assertArrayEquals("<plist/>".getBytes("UTF-8"), Files.readAllBytes(new File(out, "p/project.plist").toPath()));
        assertFalse(new File(out, "__MACOSX").exists());
    }

    @Test
    public void extractsFilesWhoseFolderHasNoEntryOfItsOwn() throws Exception {
        File out = tmp.newFolder("out");
        new ZipExtractor().extract(new ByteArrayInputStream(zip("p/project.plist", "<plist/>")), out.getPath(), null);
        assertArrayEquals("<plist/>".getBytes("UTF-8"), Files.readAllBytes(new File(out, "p/project.plist").toPath()));
    }

    @Test
    public void refusesEntriesOutsideTheDestination() throws Exception {
        File out = tmp.newFolder("dest");
        try {
            // The entry resolves to dest2 beside dest, and that name begins with the destination's
            // name, so only a comparison by whole path components refuses it.
            new ZipExtractor().extract(new ByteArrayInputStream(zip("../dest2/evil", "x")), out.getPath(), null);
            fail("path traversal accepted");
        } catch (SecurityException expected) {
            assertFalse(new File(out.getParentFile(), "dest2/evil").exists());
        }
    }
}
