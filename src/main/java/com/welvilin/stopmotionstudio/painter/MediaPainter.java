/*
 * Base for painter layers tied to a named media file. Its media hooks do nothing or return null
 * until a subclass overrides them.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.SizeD;

import android.content.Context;

public abstract class MediaPainter extends PainterLayer {

    public MediaPainter(Context context, SizeD locationSize) {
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
