/*
 * Builds a GIF89a file from the project's non-capture frames, each rendered through
 * ForegroundPreviewRenderer, scaled to the format size and written as its own image. renderOutput
 * writes the header, then calls writeFrame once per frame. writeFrame reduces the pixels to a
 * 256-colour palette with buildPalette, maps each pixel to it through a cache keyed by key15 and
 * filled by nearest, and hands the indices to LzwEncoder. Each image's delay comes from its hold
 * and the frame rate. Failures end in error and a null result.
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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders the project as a looping animated GIF: one image per frame, shown for its hold at the
 * project's frame rate, each with its own 256 colour table.
 */
public class GifRenderer extends Renderer {

    @Override
    protected Object doInBackground(Object param) {
        return renderOutput((RenderRequest)param);
    }

    @Override
    protected String renderOutput(RenderRequest request) {
        setThreadName("CARenderGif");
        Project project = request.getProject();
        RenderFormat format = request.getFormat();
        try {
            // The file goes into the project's render folder, named after the project with the
            // format's extension.
            String fileName = String.format("%s.%s", FileManager.getInstance().makeSafeName(project.getName()), format.getExtension());
            File gifFile = new File(getRenderFolder(project), fileName);

            // Sizes are rounded to whole pixels; every frame is scaled to exactly this size so it
            // matches the header.
            int width = (int)Math.round(format.getSize().getWidth());
            int height = (int)Math.round(format.getSize().getHeight());
            // GIF delays are in 1/100 s.
            int fps = Math.max(1, project.getFrameRate());

            // Capture frames are skipped; all others keep their project order.
            List<Frame> frames = new ArrayList<>();
            for (Frame frame : project.getFrames()) {
                if (frame.getFrameType() != Frame.FrameType.FrameTypeCapture) frames.add(frame);
            }

            ForegroundPreviewRenderer producer = new ForegroundPreviewRenderer(project);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(gifFile));
            try {
                writeHeader(out, width, height);
                // shown is the frame's position in the expanded timeline (the sum of earlier
                // holds) and total is that timeline's length, so the producer sees movie positions
                // even though a held frame is written once.
                int shown = 0, total = project.getFrames().getExpandedFrames().size();
                for (int i = 0; i < frames.size(); i++) {
                    // Cancelling returns null before the trailer is written; the finally block
                    // still closes the stream.
                    if (isCancelled()) return null;
                    Frame frame = frames.get(i);
                    Bitmap image = producer.renderWithForeground(frame, ImageProducer.ImageProducerType.ImageProducerTypeFrame, new SizeD(width, height), shown, total);
                    // Example: a hold of 2 at 12 fps gives 200 / 12 = 16.67, rounded to 17
                    // hundredths of a second. fps is at least 1, so there is no division by zero.
                    int delay = Math.round(frame.getHold() * 100.0f / fps);
                    writeFrame(out, Bitmap.createScaledBitmap(image, width, height, true), delay);
                    shown += frame.getHold();
                    publishProgress((float)(i + 1) / frames.size());
                }
                out.write(0x3B); // trailer
            } finally {
                out.close();
            }
            return gifFile.getPath();
        } catch (CodedException e) {
            this.error = e;
        } catch (Exception e) {
            DebugLog.logException(e);
            this.error = new CodedException(e.getMessage(), "CAGifRenderer", 60, e);
        }
        return null;
    }

    /**
     * Writes a 16-bit value low byte first, as GIF requires; 1280 becomes 0x00, 0x05.
     */
    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    /** GIF89a header, logical screen without global colour table, endless NETSCAPE loop. */
    private static void writeHeader(OutputStream out, int width, int height) throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(out, width);
        writeShort(out, height);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(new byte[] {0x21, (byte)0xFF, 0x0B});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        out.write(new byte[] {0x03, 0x01, 0x00, 0x00, 0x00});
    }

    /** Graphic control block, image descriptor with a local colour table, LZW image data. */
    private static void writeFrame(OutputStream out, Bitmap image, int delay) throws IOException {
        int width = image.getWidth(), height = image.getHeight();
        // getPixels fills one ARGB int per pixel, row by row.
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] palette = buildPalette(pixels);
        byte[] indexed = new byte[pixels.length];
        // One slot per 15-bit colour (32,768 slots), with -1 meaning not yet matched, so nearest
        // runs once per distinct 15-bit colour instead of once per pixel.
        int[] lookup = new int[1 << 15];
        java.util.Arrays.fill(lookup, -1);
        for (int i = 0; i < pixels.length; i++) {
            int key = key15(pixels[i]);
            if (lookup[key] < 0) lookup[key] = nearest(palette, pixels[i]);
            // All pixels that share a 15-bit key get the same index, even when their full colours
            // differ.
            indexed[i] = (byte)lookup[key];
        }

        out.write(new byte[] {0x21, (byte)0xF9, 0x04, 0x00});
        // The delay is in hundredths of a second, as computed by renderOutput.
        writeShort(out, delay);
        out.write(0);
        out.write(0);

        out.write(0x2C);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, width);
        writeShort(out, height);
        out.write(0x87); // local colour table of 2^8 entries
        // Only red, green and blue are written, so alpha is dropped. Exactly 256 entries are
        // always written, matching the table size in the descriptor.
        for (int color : palette) {
            out.write((color >> 16) & 0xff);
            out.write((color >> 8) & 0xff);
            out.write(color & 0xff);
        }
        new LzwEncoder(width, height, indexed, 8).encode(out);
    }

    private static int key15(int argb) {
        // Keeps the top 5 bits of red, green and blue as bits 14-10, 9-5 and 4-0. For example,
        // 0xFFFF0000 gives 0x7C00 and 0xFF080808 gives 0x0421.
        return ((argb >> 9) & 0x7C00) | ((argb >> 6) & 0x03E0) | ((argb >> 3) & 0x001F);
    }

    /** The 256 most frequent colours at 5 bits per channel (the mean colour of each bucket). */
    private static int[] buildPalette(int[] pixels) {
        // Each bucket holds a pixel count and the sums of red, green and blue, from which the
        // bucket's mean colour is taken.
        Map<Integer, long[]> buckets = new HashMap<>();
        for (int p : pixels) {
            long[] b = buckets.get(key15(p));
            if (b == null) buckets.put(key15(p), b = new long[4]);
            b[0]++;
            b[1] += (p >> 16) & 0xff;
            b[2] += (p >> 8) & 0xff;
            b[3] += p & 0xff;
        }
        List<long[]> sorted = new ArrayList<>(buckets.values());
        // Most frequent buckets come first; equal counts keep HashMap iteration order.
        sorted.sort((x, y) -> Long.compare(y[0], x[0]));
        int[] palette = new int[256];
        // With fewer than 256 buckets, the remaining entries stay 0 (black); they are still
        // written and can still be chosen by nearest.
        for (int i = 0; i < palette.length && i < sorted.size(); i++) {
            long[] b = sorted.get(i);
            // Integer division: a bucket of 3 pixels with a red sum of 250 gives red 83.
            palette[i] = (int)((b[1] / b[0]) << 16 | (b[2] / b[0]) << 8 | (b[3] / b[0]));
        }
        return palette;
    }

    private static int nearest(int[] palette, int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        // The largest start distance lets any entry beat it; strict < sends ties to the lower
        // index.
        int best = 0, bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int dr = r - ((palette[i] >> 16) & 0xff), dg = g - ((palette[i] >> 8) & 0xff), db = b - (palette[i] & 0xff);
            // Squared RGB distance, so no square root is needed to compare; the maximum, 3 × 255²
            // = 195,075, fits in an int.
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    @Override
    public List getFormats() {
        List formats = new ArrayList();
        // A single format at ScreenSizes' hd720 size.
        formats.add(new RenderFormat(Localizer.localize("Animated GIF"), ScreenSizes.hd720(), "gif", "image.gif"));
        return formats;
    }
}
