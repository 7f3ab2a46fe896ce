/*
 * Turns a project's expanded frame list into a PDF written by hand, with one page per entry. Each
 * frame is rendered with its foreground at the format size, scaled to exactly that size,
 * compressed to JPEG and embedded as an image object on its page. renderOutput first collects each
 * page's page, content and image objects in order. It then puts the catalog and page tree at the
 * front, so that the list position of every object matches the object number its page already
 * refers to. writePdf numbers the objects, records their byte offsets and appends the
 * cross-reference table and trailer. Cancelling returns null, and failures are kept in error
 * instead of being thrown.
 */
package app.render;

import app.core.CodedException;
import app.core.DebugLog;
import app.core.FileManager;
import app.core.Localizer;
import app.core.ScreenSizes;
import app.core.SizeD;
import app.project.Frame;
import app.project.Project;

import android.graphics.Bitmap;

import com.welvilin.stopmotionstudio.frameeditor.ImageProducer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Renders the flipbook: a PDF with one page per movie frame (holds repeat a page), each page the
 * frame's JPEG at the format size (1 px = 1 pt).
 */
public class PdfFlipbookRenderer extends Renderer {

    @Override
    protected Object doInBackground(Object param) {
        // The parameter is cast straight to RenderRequest, so any other object throws
        // ClassCastException here.
        return renderOutput((RenderRequest)param);
    }

    @Override
    protected String renderOutput(RenderRequest request) {
        setThreadName("CARenderFlipbook");
        Project project = request.getProject();
        RenderFormat format = request.getFormat();
        try {
            // The name is the project name made safe by FileManager plus the format's extension; a
            // file of that name already in the render folder is overwritten by writePdf.
            String fileName = String.format("%s.%s", FileManager.getInstance().makeSafeName(project.getName()), format.getExtension());
            File pdfFile = new File(getRenderFolder(project), fileName);
            // Width and height are rounded to whole numbers because they are written with %d. The
            // same values serve as the image's pixel size and as the page's MediaBox in points.
            int width = (int)Math.round(format.getSize().getWidth());
            int height = (int)Math.round(format.getSize().getHeight());

            List<Frame> frames = project.getFrames().getExpandedFrames();
            ForegroundPreviewRenderer producer = new ForegroundPreviewRenderer(project);
            // Objects: 1 catalog, 2 pages, then per page: page, content, image.
            List<byte[]> objects = new ArrayList<>();
            StringBuilder kids = new StringBuilder();
            // The cm matrix scales the image's unit square to width by height points at the origin
            // before /Im is drawn; every page reuses these same content bytes.
            String content = String.format(Locale.US, "q %d 0 0 %d 0 0 cm /Im Do Q", width, height);
            for (int i = 0; i < frames.size(); i++) {
                // Checked once per frame; returning here leaves no file, because writePdf has not
                // run yet, and error stays unset.
                if (isCancelled()) return null;
                Bitmap image = producer.renderWithForeground(frames.get(i), ImageProducer.ImageProducerType.ImageProducerTypeFrame, new SizeD(width, height), i, frames.size());
                // The rendered bitmap is scaled again, so the JPEG's pixel size always matches the
                // /Width and /Height written below, whatever size the producer returned.
                Bitmap page = Bitmap.createScaledBitmap(image, width, height, true);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

                // Object numbers start at 1, and 1 and 2 are kept for the catalog and the page
                // tree. Frame i therefore gets page 3+3i, content 4+3i and image 5+3i: frame 0
                // uses 3, 4, 5 and frame 1 uses 6, 7, 8.
                int pageId = 3 + i * 3;
                kids.append(pageId).append(" 0 R ");
                objects.add(ascii(String.format(Locale.US, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] /Contents %d 0 R /Resources << /XObject << /Im %d 0 R >> >> >>",
                        width, height, pageId + 1, pageId + 2)));
                // With an empty dictionary, stream writes only "<< /Length n >>" for the content.
                objects.add(stream("", ascii(content)));
                objects.add(stream(String.format(Locale.US, "/Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode ",
                        width, height), jpeg.toByteArray()));
                // Progress is the fraction of pages done; for example, the 3rd of 12 frames
                // reports 0.25.
                publishProgress((float)(i + 1) / frames.size());
            }
            // The two inserts move the first page object to list index 2, which writePdf numbers
            // 3, matching pageId. With no frames, Kids stays empty and Count is 0.
            objects.add(0, ascii("<< /Type /Catalog /Pages 2 0 R >>"));
            objects.add(1, ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + frames.size() + " >>"));
            writePdf(pdfFile, objects);
            return pdfFile.getPath();
        } catch (CodedException e) {
            // A CodedException is kept as it is; any other exception is logged and wrapped with
            // code 70.
            this.error = e;
        } catch (Exception e) {
            DebugLog.logException(e);
            this.error = new CodedException(e.getMessage(), "CAFlipbookRenderer", 70, e);
        }
        return null;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The dictionary text must end with a space, because /Length follows it directly. The length
     * counts only the raw data bytes, not the newlines written around them.
     */
    private static byte[] stream(String dictionary, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ascii("<< " + dictionary + "/Length " + data.length + " >>\nstream\n"));
        out.write(data);
        out.write(ascii("\nendstream"));
        return out.toByteArray();
    }

    /** Numbered objects, cross-reference table and trailer. */
    private static void writePdf(File file, List<byte[]> objects) throws IOException {
        // The whole file is built in memory, so every page's JPEG is held in both the objects list
        // and this buffer until it is written out.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ascii("%PDF-1.4\n"));
        long[] offsets = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            // Each offset is the buffer size just before the object's "n 0 obj" header. The first
            // object starts at 9, right after the 9-byte "%PDF-1.4\n".
            offsets[i] = out.size();
            out.write(ascii((i + 1) + " 0 obj\n"));
            out.write(objects.get(i));
            out.write(ascii("\nendobj\n"));
        }
        long xref = out.size();
        // The table starts at object 0, the head of the free list, so it has objects.size()+1
        // entries. Each entry is exactly 20 bytes: a 10-digit offset, a space, "00000", a space,
        // the letter, a space and a newline.
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (long offset : offsets) table.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        // startxref gives the byte offset of the "xref" keyword, so a reader can find the table
        // from the end of the file.
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(ascii(table.toString()));
        FileOutputStream fos = new FileOutputStream(file);
        out.writeTo(fos);
        fos.close();
    }

    @Override
    public List getFormats() {
        List formats = new ArrayList();
        // This is the only format: HD 720 size with the pdf extension.
        formats.add(new RenderFormat(Localizer.localize("Flipbook"), ScreenSizes.hd720(), "pdf", "application.pdf"));
        return formats;
    }
}
