/*
 * Base for image layers whose content comes from project media: it reports the MediaImage layer
 * type and media backing. After ImageLayer has read a property map passed to setLayerData, it adds
 * the "image-data" tag to that caller's map.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.SizeD;
import data.PropertyMap;

import android.content.Context;

public abstract class MediaImagePainter extends ImageLayer {

    // - Layer data

    public MediaImagePainter(Context context, SizeD locationSize) {
        super(context, locationSize);
    }

    @Override
    public PainterLayer.LayerType getPainterLayerType() {
        return PainterLayer.LayerType.MediaImage;
    }

    @Override
    public boolean isMediaBacked() {
        return true;
    }

    @Override
    public PropertyMap getLayerData() {
        return super.getLayerData();
    }

    @Override
    public void setLayerData(PropertyMap layer) {
        super.setLayerData(layer);
        layer.addTag("image-data");
    }
}
