/*
 * Produces preview frames: the base image comes from ImageProducer with the project's effect
 * applied as the filter, and the project's foreground image and fade overlay are drawn over it.
 * The constructor records once whether any fade-in or fade-out frames exist. The foreground is
 * loaded on first use and reused by every later call.
 */
package app.render;

import app.core.SizeD;
import app.project.Frame;
import app.project.Project;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.welvilin.stopmotionstudio.frameeditor.CAPreviewFadeView;
import com.welvilin.stopmotionstudio.frameeditor.ImageProducer;

public class ForegroundPreviewRenderer extends ImageProducer {
    private final boolean hasFadeEffect;
    private Bitmap foreground;

    public ForegroundPreviewRenderer(Project project) {
        super(project);
        int fadeInFrames = this.project.getFadeInFrames();
        int fadeOutFrames = this.project.getFadeOutFrames();
        hasFadeEffect = (fadeInFrames > 0 || fadeOutFrames > 0);
        // The project's movie effect, as the preview shows it.
        this.setFilter(this.project.getEffect());
    }

    public Bitmap renderWithForeground(Frame frame, ImageProducer.ImageProducerType type, SizeD size, int frameIndex, int totalFrames) {
        // Render with base renderer
        Bitmap baseFrame = super.getImage(frame, type, size);

        // Render foreground
        if (project.getForeground() != null && this.foreground == null) {
            // The foreground is loaded at the size of the first call and then cached; later calls
            // with other sizes reuse it, because it is stretched to the frame rectangle anyway.
            this.foreground = project.loadImage("foreground.png",size);
        }

        // Nothing to render
        if(foreground == null && !hasFadeEffect) return baseFrame;

        Bitmap frameWithForeground = Bitmap.createBitmap(baseFrame.getWidth(), baseFrame.getHeight(), baseFrame.getConfig());
        Canvas canvas = new Canvas(frameWithForeground);
        canvas.drawBitmap(baseFrame,0,0,null);

        if (foreground != null) {
            Rect imageRect = new Rect(0, 0, baseFrame.getWidth(), baseFrame.getHeight());
            canvas.drawBitmap(foreground, null, imageRect, null);
        }

        Bitmap fadeBitmap = CAPreviewFadeView.computeFade(project, size, frameIndex, totalFrames);
        if (fadeBitmap != null) {
            Rect imageRect = new Rect(0, 0, baseFrame.getWidth(), baseFrame.getHeight());
            canvas.drawBitmap(fadeBitmap, null, imageRect, null);
        }

        // The base frame is recycled because only the composed copy is returned; in the early
        // return above, the base frame itself is returned instead.
        baseFrame.recycle();
        return frameWithForeground;
    }
}
