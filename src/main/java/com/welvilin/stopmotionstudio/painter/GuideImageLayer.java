/*
 * Shows a still image from the project media store as a guide layer that does not belong to the
 * timeline. setMediaWithName or applyState stores a media name, and loadImage then asks the
 * Project for a bitmap scaled to the layer size. setMediaManager must therefore be called before
 * either of them whenever a name is present. saveState writes the name under a fixed key so
 * applyState can restore it and reload the image.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.SizeD;
import data.PropertyMap;
import app.project.Project;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Funktion: Guide Image layer.
 */
public class GuideImageLayer  extends ImageLayer {

    private Project mediaManager;
    private String mediaName;
    private final String mediaNameKey="guides_ref_image_name";

    public GuideImageLayer(Context context, SizeD size)
    {
        super(context,size);
    }

    private void loadImage()
    {
        // With no name set, the current image is left untouched.
        if (this.mediaName==null) {
            return;
        }
        // Media laden.
        Bitmap b = mediaManager.getImage(this.mediaName,this.layerSize);
        this.setImage(b);
    }

    @Override
    public String getMediaName()
    {
        return this.mediaName;
    }

    public void setMediaManager(Project mediaManager)
    {
        this.mediaManager=mediaManager;
    }

    @Override
    public boolean isTimelineLayer()
    {
        return false;
    }

    @Override
    public void setMediaWithName(String mediaName)
    {
        this.mediaName=mediaName;
        loadImage();
    }

    @Override
    public LayerType getPainterLayerType()
    {
        return LayerType.GuideMediaImage;
    }

    @Override
    public String getSupportedMimeType()
    {
        return "image";
    }

    @Override
    public PropertyMap saveState()
    {
        PropertyMap pm=super.saveState();
        // The key is written only when a name exists; a layer without media saves just the base
        // state.
        if (getMediaName()!=null) {

            pm.putString(this.mediaNameKey,this.mediaName);

        }
        return pm;
    }

    @Override
    public void applyState(PropertyMap properties)
    {
        super.applyState(properties);

        // If the key is absent, any mediaName already held is kept and reloaded below.
        if (properties.containsKey(this.mediaNameKey)) {
            this.mediaName=properties.get(this.mediaNameKey).toString();
        }

        loadImage();
    }
}
