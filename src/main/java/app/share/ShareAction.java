/*
 * Base class for actions applied to a rendered file: each keeps an id, a label, an icon resource
 * and a list of accepted MIME types, and subclasses implement share. Results go through an
 * optional ShareActionListener that subclasses null-check before calling.
 */
package app.share;

import android.content.Context;

import app.render.RenderFormat;
import app.project.Project;

import java.util.ArrayList;
import java.util.List;

public abstract class ShareAction {
    /**
     * Public and mutable; a subclass that opens the file within the app sets it true in its
     * constructor.
     */
    public boolean opensInApp = false;

    protected ShareActionListener listener;
    /**
     * Starts with the constructor's single type; getMimeTypes returns this list itself, so
     * subclasses add further types through it.
     */
    private List mimeTypes = new ArrayList();
    private int iconRes;
    private String label;
    private String actionId;

    public ShareAction(String actionId, String label, int iconRes, String mimeType) {
        mimeTypes.add(mimeType);
        this.iconRes = iconRes;
        this.label = label;
        this.actionId = actionId;
    }

    /**
     * Receives the payload that produced filePath so implementations can read its metadata along
     * with the project.
     */
    abstract public void share(Context context, Project project, RenderFormat exportPayload, String filePath);

    public List getMimeTypes() {
        return mimeTypes;
    }

    /**
     * May be null; subclasses then skip the callback.
     */
    public void setListener(ShareActionListener listener) {
        this.listener = listener;
    }

    public interface ShareActionListener {
        void onSuccess(String message);

        void onError(Exception error);
    }
}
