package com.welvilin.stopmotionstudio.painter;

import tools.Size2;

import android.content.Context;

/**
 * Base for media layers. By default it holds no media: setting a name does nothing, and the name
 * and MIME type are null.
 */
public abstract class MediaPainter extends PainterLayer {

    public MediaPainter(Context context, Size2 locationSize) {
        super(context, locationSize);
    }

    public void setMediaWithName(String name) {
    }

    public String getMediaName() {
        return null;
    }

    public String getSupportedMimeType() {
        return null;
    }

}
