/*
 * Adapts the effect list to editing a project's filter. loadSettings takes a sample image from the
 * current frame, so thumbnails show the project's own picture, and selects the project's effect.
 * Each pick is stored locally and broadcast for a live preview, and applyEffect commits it.
 * notifyEffectChanged broadcasts the project's stored effect rather than the local choice.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import app.core.DeviceInfo;
import app.core.LocalBroadcaster;
import app.core.Localizer;
import app.core.SizeD;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.frameeditor.ImageProducer;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.Hashtable;

import app.project.Frame;
import app.project.Project;

/**
 * Movie effect settings view.
 */
public class MovieEffectSettingsView extends MovieEffectSelectionView {

    private Project movie;
    private int effect;

    public MovieEffectSettingsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        // This override replaces the base behaviour, so a listener set on the base class gets no
        // calls from this view.
        this.effect = item.getIndex();
        LocalBroadcaster.sendWithData(getContext(), "NotificationDidChangeMovieEffect",
                new Hashtable<String, Object>() {{
                    put("EFFECT", effect);
                }});
    }

    /**
     * Send a broadcast notifying the effect has changed.
     */
    public void notifyEffectChanged() {
        LocalBroadcaster.sendWithData(getContext(), "NotificationDidChangeMovieEffect",
                new Hashtable<String, Object>() {{
                    put("EFFECT", movie.getEffect());
                }});
    }

    /**
     * Apply the settings to a project instance.
     */
    public void applyEffect() {
        this.movie.setEffect(effect);
    }

    /**
     * Load all the settings
     */
    public void loadSettings(final Project movie) {
        this.movie = movie;

        final ImageProducer producer = new ImageProducer(this.movie);

        /* Get the current frame */
        final Frame frame = this.movie.getSequence().getCurrentFrame();
        final Frame.FrameType ft = frame.getType();
        // A capture frame is rendered through the project at 110 dp square; other frame types use
        // the producer's thumbnail for that frame.
        if (ft == Frame.FrameType.FrameTypeCapture) {
            final double thumbWidth = DeviceInfo.dpToPx(110);
            final double thumbHeight = DeviceInfo.dpToPx(110);
            this.sampleBitmap = this.movie.renderImage(
                    ImageProducer.ImageProducerType.ImageProducerTypeThumb,
                    new SizeD(thumbWidth, thumbHeight));
        } else {
            this.sampleBitmap = producer.getThumbnail(frame);
        }

        this.effect = this.movie.getEffect();
        // Works because effect numbers equal item indices in the base list.
        this.setSelectedIndex(this.effect);
        this.title = Localizer.translate("Filter");
    }
}
