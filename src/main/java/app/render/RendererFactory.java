package app.render;

import app.core.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class RendererFactory {

    /**
     * Create array of renderes for the product.
     * @return The list of renderers.
     */
    public List createRenderers() {
        // Order matters: findRenderer returns the first renderer offering a matching identifier,
        // so earlier entries win on a duplicate. Each call builds new instances.
        List<Renderer> renderers = new ArrayList<>();

        // Add the renderers into the list.
        renderers.add(new Mp4EncoderRenderer());
        renderers.add(new GifRenderer());
        renderers.add(new AllImagesRenderer());     // Render all images as zip file.
        renderers.add(new PdfFlipbookRenderer());
        renderers.add(new ImageFolderRenderer());

        // EDIT TOOLS
        renderers.add(new DuplicateProjectRenderer()); // Duplicate;

        return renderers;
    }

    /**
     * Search for renderer with RenderFormat for the event.
     * @param format The format to render
     * @return Renderer if find else return null.
     */
    public Renderer findRenderer(RenderFormat format) {

        // Every lookup builds fresh renderers, so the returned renderer is not shared with other
        // callers.
        List renderers = this.createRenderers();
        for(Object o: renderers) {
            Renderer renderer = (Renderer)o;

            for (Object f: renderer.getFormats()) {
                RenderFormat rf = (RenderFormat)f;
                // Matches on identifier only; display name and size are ignored.
                if (rf.getIdentifier().compareTo(format.getIdentifier()) == 0) {
                    return renderer;
                }
            }
        }

        DebugLog.logDebug("No renderer found.");
        return null;
    }
}
