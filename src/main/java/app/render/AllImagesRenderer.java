/*
 * Packs a project's frame JPEGs, plus any matching raw files, into one zip in the project's render
 * cache folder. renderOutput leads to renderAllImages. That method first returns a zip that is
 * already there, then checks free space, then walks the frame list in order and writes entries
 * through addFileToZip. Raw files are looked up in a folder listing taken once before the loop. A
 * failure is stored in the inherited error field and shows up as a null return.
 */
package app.render;

import app.core.CodedException;
import app.core.DebugLog;
import app.core.FileManager;
import app.core.Localizer;
import app.core.NotEnoughSpaceException;
import app.core.ScreenSizes;
import app.project.Frame;
import app.project.FrameList;
import app.project.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AllImagesRenderer extends Renderer {

    /**
     * Copies the file into a new zip entry in 1024-byte chunks, then closes the entry so the next
     * putNextEntry starts a fresh one.
     */
    private void addFileToZip(ZipOutputStream zos, File file, String inZipFileName) throws IOException {
        byte[] buffer = new byte[1024];
        FileInputStream in = new FileInputStream(file);
        zos.putNextEntry(new ZipEntry(inZipFileName));
        int len;
        while ((len = in.read(buffer)) > 0) {
            zos.write(buffer, 0, len);
        }
        zos.closeEntry();
        in.close();
    }

    private String renderAllImages(Project project, RenderFormat format) {
        setThreadName("CARenderAllImagesAsZip");

        FileOutputStream fos;
        ZipOutputStream zos;
        try {
            String fileName   = String.format("%s.%s",FileManager.getInstance().makeSafeName(project.getName()), format.getExtension());
            File zipFile = new File(getRenderFolder(project), fileName);
            // An existing zip is returned unchanged, because the base check only tests that the
            // file exists; clearing the render cache forces a new zip.
            if (isOutputPresent(format,zipFile.getPath())) {
                return zipFile.getPath();
            }

            // Check if there are enough free space to generate output file.
            if(isZipOutputComplete(project, zipFile) == false) {
                throw new NotEnoughSpaceException();
            }

            // Create file on disk.
            File projectFolder =  new File(project.getFolderPath());
            // The folder is listed once so findRawFile can search the same array for every frame;
            // a null listing just means no raw files are added.
            File[] files = projectFolder.listFiles();

            fos = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(fos);

            FrameList list = project.getFrames();
            for(int i = 0; i < list.size(); i++) {

                // Check if we cancelled?
                if (isCancelled()) {
                    // On cancel the stream is closed and the partial zip deleted, so a later run
                    // cannot mistake it for finished output.
                    zos.close();
                    zipFile.delete();
                    return null;
                }

                // Get data from project:
                Frame frame = list.get(i);
                DebugLog.logDebugFormat("Render frame %d - %s", i, frame.getName());

                // Update notification 1/10
                if ( i % 10 == 0 && listener != null) {
                    // Progress is published only on every tenth frame; with 25 frames the values
                    // sent are 0.0, 0.4 and 0.8.
                    publishProgress((float)i / (float)list.size());
                }

                // Frames of the capture type are not exported.
                if (frame.getFrameType() == Frame.FrameType.FrameTypeCapture) continue;

                String fileNameJPEG = String.format(Locale.US,"frame-%s.jpg", frame.getName());
                File imageFile = new File(projectFolder, fileNameJPEG);
                // The entry name uses the frame's position, not its name: frame 7 becomes
                // frame-00007.jpg, and skipped capture frames leave gaps in the numbering.
                String zipName = String.format(Locale.US,"frame-%05d.jpg",i);

                // A frame without its JPEG is skipped completely, and its raw file is skipped with
                // it.
                if(imageFile.exists() == false) continue;
                addFileToZip(zos, imageFile, zipName);


                // Process RAW files.
                String fileNameUncompressed = String.format(Locale.US, "raw-%s", frame.getName());
                // A raw file matches when its base name, as FileManager.getBaseName gives it,
                // equals raw-<frame name>; its entry keeps the original extension, for example
                // IMG_00007.<ext>.
                File uncompressedFile = findRawFile(fileNameUncompressed, files);
                if (uncompressedFile != null) {
                        String extension = FileManager.getExtension(uncompressedFile.getName());
                        String zipNameRaw = String.format(Locale.US, "IMG_%05d.%s",i, extension);
                        addFileToZip(zos, uncompressedFile, zipNameRaw);
                }
            }

            zos.close();
            return zipFile.getPath();
        } catch (CodedException e) {
            // A CodedException is kept as is; any other exception is logged and wrapped in a new
            // CodedException.
            this.error =  e;
        }
        catch (Exception e) {
            DebugLog.logException(e);
            this.error = new CodedException(e.getLocalizedMessage(), "CAExportAllImagesRenderer", 136, e);
        }
        return null;
    }

    private File findRawFile(String name, File[] files) {
        if (files == null) return null;
        for (File f: files) {
            String fileName = f.getName();
            if (f.isFile() == false) continue;

            String baseName = FileManager.getBaseName(fileName);
            if(baseName.equals(name)) return f;
        }
        return null;
    }

    /**
     * Returns true when either size is reported as -1, so an unknown value never blocks the
     * export; otherwise free space must be strictly greater than project.getRequiredSpace().
     */
    static public boolean isZipOutputComplete(Project project, File outputFile) {
        // Ensure that there are enough space on disk.
        long avarageFileSize = project.getRequiredSpace();
        long diskSize = FileManager.getAvailableSpace(outputFile);
        if (diskSize == -1 || avarageFileSize == -1) return true;
        return (diskSize > avarageFileSize)? true:false;
    }

    @Override
    protected Object doInBackground(Object param) {
        return renderOutput((RenderRequest)param);
    }

    @Override
    protected String renderOutput(RenderRequest request) {
        return renderAllImages(request.getProject(),request.getFormat());
    }

    @Override
    public List getFormats() {
        List formats = new ArrayList();
        formats.add(new RenderFormat(
            Localizer.localize("All Images"),
            ScreenSizes.fullHd(),
            "zip",
            "com.welvilin.stopmotion.all-images"
        ));
        return formats;
    }
}
