/*
 * Guide layer for a reference video that is not part of the timeline. It draws a still frame as
 * its image and holds a CAVideoPlaybackView child for playback. setMediaWithName hides the
 * playback view and loads the video's first frame, and preparePlayback loads the file into the
 * playback view muted. setPlaybackPosition seeks within the playback view. applyState restores
 * only the name, and getThumbnail loads the frame lazily when no image exists yet. setMediaManager
 * must be called before any frame or file is loaded.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.SizeD;
import data.PropertyMap;
import app.project.Project;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.ui.CAVideoPlaybackView;

import java.io.File;

/**
 * Funktion: Guide Video layer.
 */
public class GuideVideoLayer extends ImageLayer {

    private Project mediaManager;
    private String mediaName;
    private boolean preparing=false;
    private final CAVideoPlaybackView videoView;

    private final String mediaNameKey="guides_ref_video";

    public GuideVideoLayer(Context context, SizeD size)
    {
        super(context,size);
        this.videoView=new CAVideoPlaybackView(context);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.videoView.setLayoutParams(layout);
        // Autostart is turned off, so preparePlayback only loads the file.
        this.videoView.setAutostart(false);
        addView(this.videoView);
        completeSetup();
    }

    private void loadFirstFrame() {
        // Needs mediaManager and a non-null mediaName, because the file path is resolved from
        // them.
        File file=this.mediaManager.getMediaFile(this.mediaName);
        MediaMetadataRetriever mediaMetadataRetriever=new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(file.getPath());
        // getFrameAtTime takes microseconds, so this asks for the frame nearest 10 ms;
        // OPTION_CLOSEST allows a frame that is not a sync frame.
        Bitmap b=mediaMetadataRetriever.getFrameAtTime(10000, MediaMetadataRetriever.OPTION_CLOSEST);
        setImage(b);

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
        // The playback view is hidden before the new media's first frame replaces the image.
        this.videoView.setVisibility(View.INVISIBLE);
        this.mediaName=mediaName;
        loadFirstFrame();
    }


    @Override
    public boolean isVideoLayer() {
        return true;
    }

    public void setPlaybackPosition(int position) {
        this.videoView.seekTo(position);
    }

    @Override
    public LayerType getPainterLayerType()
    {
        return LayerType.GuideMediaVideo;
    }

    @Override
    public String getSupportedMimeType()
    {
        return "video";
    }

    @Override
    public PropertyMap saveState()
    {
        PropertyMap pm=super.saveState();
        if (getMediaName()!=null) {

            pm.putString(this.mediaNameKey,this.mediaName);
        }

        return pm;
    }

    @Override
    public void applyState(PropertyMap properties)
    {
        super.applyState(properties);
        // Only the name is restored; no frame is loaded here, because getThumbnail does that on
        // demand.
        if (properties.containsKey(mediaNameKey)) {
            this.mediaName=properties.get(this.mediaNameKey).toString();
        }
    }

    @Override
    public Bitmap getThumbnail()
    {
        // Loads the first frame only when the inherited image is still empty and a name is known.
        if ((image==null)&&(this.mediaName!=null)) {
            loadFirstFrame();
        }
        return super.getThumbnail();
    }

    public void preparePlayback()
    {
        // Without a media name there is nothing to load.
        if ((this.mediaName==null)||preparing) {
            return;
        }
        // The flag is set and cleared within one synchronous call, so it only stops a reentrant
        // call made while loadFile runs.
        preparing=true;

        File file=this.mediaManager.getMediaFile(this.mediaName);

        videoView.loadFile(file.getPath());
        videoView.setMuted(true);

        preparing=false;
    }

}
