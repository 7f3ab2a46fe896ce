/*
 * Zips the whole project folder into one archive in the render folder. renderOutput checks space
 * with AllImagesRenderer.isZipOutputComplete, opens the zip and lets addFolder walk the folder
 * tree recursively, checking for cancel before each file. It returns the archive path on success,
 * or null with error set.
 */
package app.render;

import app.core.CodedException;
import app.core.DebugLog;
import app.core.FileManager;
import app.core.Localizer;
import app.core.ScreenSizes;
import app.project.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the project archive (.stopmotionstudiomobile): the project folder's files zipped with
 * paths relative to the folder, the layout ZipExtractor unpacks on import.
 */
public class ImageFolderRenderer extends Renderer {

    @Override
    protected Object doInBackground(Object param) {
        return renderOutput((RenderRequest)param);
    }

    @Override
    protected String renderOutput(RenderRequest request) {
        setThreadName("CARenderProjectArchive");
        Project project = request.getProject();
        try {
            String fileName = String.format("%s.%s", FileManager.getInstance().makeSafeName(project.getName()), request.getFormat().getExtension());
            File archive = new File(getRenderFolder(project), fileName);
            // A false result aborts before the archive is opened, through an exception caught
            // below.
            if (AllImagesRenderer.isZipOutputComplete(project, archive) == false) {
                throw new app.core.NotEnoughSpaceException();
            }
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive));
            try {
                // A cancelled walk returns null; the finally block still closes the zip stream.
                if (!addFolder(zos, new File(project.getFolderPath()), "")) return null;
            } finally {
                zos.close();
            }
            return archive.getPath();
        } catch (CodedException e) {
            this.error = e;
        } catch (Exception e) {
            DebugLog.logException(e);
            this.error = new CodedException(e.getMessage(), "CAExportProjectRenderer", 45, e);
        }
        return null;
    }

    /** Adds every file under folder; false when cancelled. */
    private boolean addFolder(ZipOutputStream zos, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        // An unreadable folder is treated as empty.
        if (files == null) return true;
        for (int i = 0; i < files.length; i++) {
            if (isCancelled()) return false;
            File file = files[i];
            if (file.isDirectory()) {
                // Files in subfolders get the folder path plus "/" as prefix, the separator ZIP
                // entry names use; empty folders produce no entry.
                if (!addFolder(zos, file, prefix + file.getName() + "/")) return false;
                continue;
            }
            zos.putNextEntry(new ZipEntry(prefix + file.getName()));
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file, which ends the loop.
            for (int len; (len = in.read(buffer)) > 0; ) zos.write(buffer, 0, len);
            in.close();
            zos.closeEntry();
            // Progress counts only top-level entries, e.g. 0.25 after the first of four; a
            // subfolder moves it on only when the next top-level file is written.
            if (prefix.isEmpty()) publishProgress((float)(i + 1) / files.length);
        }
        return true;
    }

    @Override
    public List getFormats() {
        List formats = new ArrayList();
        formats.add(new RenderFormat(Localizer.localize("Project"), ScreenSizes.empty(), "stopmotionstudiomobile", "com.welvilin.stopmotion.archive"));
        return formats;
    }
}
