/*
 * Two-tab panel for a guide media layer: tab 0 picks the media and tab 1 sets opacity. The layer
 * given to setLayer must also implement MediaSource, because getTabIconRes and tab 0 cast it. Its
 * supported MIME type chooses the first tab's icon and the kind of media listed. setLayer must be
 * called before either of those methods.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;
import java.util.List;

import app.project.Project;

public class GuideMediaImageConfiguration extends ConfigurationContent {
    private PainterMediaSelectionView mediaSelectionView;
    private OpacityConfiguration opacityConfiguration;
    private PainterLayer layer;
    private Project mediaManager;

    public GuideMediaImageConfiguration(Context context, AttributeSet attr, Project mediaManager) {
        super(context, attr);
        this.mediaManager= mediaManager;
    }

    @Override
    public int getTabCount() {
        return 2;
    }

    @Override
    public int getTabIconRes(int i) {
        List<Integer> icons= new ArrayList<>();
        // Only an exact "video" gets the video-cut icon; any other type, such as "image", gets the
        // image-cut icon.
        if (((MediaSource)this.layer).getSupportedMimeType().compareTo("video")==0) {
            icons.add(R.drawable.ic_video_cut);
        }
        else {
            icons.add(R.drawable.ic_image_cut);
        }
        icons.add(R.drawable.ic_opacity);

        return icons.get(i);
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-GuideMediaImageSettings";
    }

    @Override
    public ViewGroup createTabView(int i) {
        this.toggleTwo.setVisibility(View.INVISIBLE);

        switch (i) {
            case 0:
                MediaSource layer=(MediaSource)this.layer;
                // The media list is loaded once, using the MIME type of the layer that is current
                // when the view is first created.
                if (this.mediaSelectionView==null) {
                    this.mediaSelectionView= new PainterMediaSelectionView(this.getContext(),null);
                    this.mediaSelectionView.loadMedia(this.mediaManager,layer.getSupportedMimeType());
                }
                // Marks the layer's current media as selected each time the tab is shown.
                this.mediaSelectionView.setMediaName(layer.getMediaName());
                this.mediaSelectionView.setPainterMediaSelectionListener(new PainterMediaSelectionView.MediaSelectionListener() {
                    @Override
                    public void onMediaSelected(String name) {
                        // Writes the choice to the layer captured in the local variable above, and
                        // the listener is replaced on every call.
                        layer.setMediaWithName(name);
                    }
                });
                // Hands the toggleTwo control, which was just hidden above, to the selection view
                // as its import button.
                this.mediaSelectionView.setImportButton(this.toggleTwo);
                return this.mediaSelectionView;
            case 1:
                if (this.opacityConfiguration==null) {
                    this.opacityConfiguration= new OpacityConfiguration(this.getContext(),null);
                }
                // Loads the opacity view from the layer's alpha each time, and the listener writes
                // changes back to the same layer field.
                this.opacityConfiguration.setOpacity(this.layer.getAlpha());
                this.opacityConfiguration.setOpacitySelectionViewListener((float value)
                        -> this.layer.setAlpha(value));
                return this.opacityConfiguration;
        }
        return null;
    }

    public void setLayer(PainterLayer layer)
    {
        this.layer=layer;
    }
}
