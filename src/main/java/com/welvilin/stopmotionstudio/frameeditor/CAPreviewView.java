package com.welvilin.stopmotionstudio.frameeditor;

import app.project.Frame;
import app.project.FrameList;
import app.project.Project;

import app.core.LocalBroadcaster;
import app.core.DebugLog;
import app.core.PreferenceStore;
import app.core.SizeD;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudio.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Main preview view that shows the currently selected frame image.
 *
 * <p>Uses {@link PreviewImageLoader} to load and display frames asynchronously
 * so the UI thread is never blocked.  Listens to playhead-movement broadcasts
 * to update the displayed frame whenever the playhead moves.</p>
 */
public class CAPreviewView extends LinearLayout {

    /**
     * Thumbnail image views for the onion-skin echo frames.
     */
    private final List<ImageView> thumbnails = new ArrayList<ImageView>();

    /**
     * Image view that displays the full-size preview frame.
     */
    ImageView previewImage;

    /**
     * FrameList model.
     */
    FrameList frameList;

    /**
     * Project model, set via {@link #setMovie(Project)}.
     */
    Project movie;

    /**
     * Image producer used to render preview and thumbnail bitmaps.
     */
    ImageProducer producer;

    /**
     * Async image loader that drives preview and thumbnail loading.
     */
    PreviewImageLoader imageRequester;

    /**
     * The frame currently being shown in the main preview pane.
     */
    Frame currentFrame;

    /**
     * Initial resolution type for new frame requests.
     */
    ImageProducer.ImageProducerType previewType = ImageProducer.ImageProducerType.ImageProducerTypePreview;

    /**
     * Actual resolution type last requested for the preview pane.
     */
    ImageProducer.ImageProducerType displayType = ImageProducer.ImageProducerType.ImageProducerTypePreview;

    /**
     * Current visual effect ID applied to preview renders.
     */
    int effect;

    /**
     * Runs after the 500 ms delay triggered by a preview request.
     * Calls {@link #showFrame(Frame, ImageProducer.ImageProducerType, boolean)} again
     * with {@link ImageProducer.ImageProducerType#ImageProducerTypeFrame}
     * to upgrade the initial preview to a full-quality render.
     */
    private final Runnable delayedUpdate = () -> {
        // Skipped when a full-quality render was already requested.
        if (!this.frameMode) {
            if (currentFrame != null) {
                // overrideSameFrame must be true, because currentFrame is unchanged and would
                // otherwise be ignored.
                showFrame(currentFrame, ImageProducer.ImageProducerType.ImageProducerTypeFrame, true);
            }
        }
    };

    /**
     * Number of echo frames shown in the onion-skin overlay.
     */
    private int echoFrames = 0;

    /**
     * {@code true} when showing a full-quality frame render.
     * {@code false} when a delayed full-quality render will follow.
     */
    boolean frameMode = false;

    /**
     * Constructs a new preview view, inflates the layout, and creates
     * four onion-skin thumbnail image views.
     *
     * @param context application context
     * @param attrs   inflated XML attribute set
     */
    public CAPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.frameeditor_preview, this);

        // Preview image
        previewImage = (ImageView) findViewById(R.id.frame_preview_image);

        // Thumbs
        ViewGroup container = (ViewGroup) this.findViewById(R.id.frameeditor_preview__thumbs);
        // Each thumbnail gets half the previous opacity: 0.5, 0.25, 0.125, 0.0625.
        float alpha = 1.0f;

        PreferenceStore prefs = PreferenceStore.getInstance();
        int previewQuality = prefs.getInt("previewQuality", 0);
        // At quality 2 requests start at full quality, which sets frameMode and skips the delayed
        // upgrade.
        if (previewQuality == 2) {
            previewType = ImageProducer.ImageProducerType.ImageProducerTypeFrame;
        }

        // Create an imageview for each thumb.
        int THUMBNAIL_COUNT = 4;
        for (int i = 0; i < THUMBNAIL_COUNT; i++) {
            ImageView imageView = new ImageView(this.getContext());
            thumbnails.add(imageView);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);
            container.addView(imageView);
            alpha = alpha * 0.5f;
            imageView.setAlpha(alpha);
        }
    }

    /**
     * Collects up to {@link #echoFrames} frames before {@code currentFrame}
     * that should be shown in the onion-skin overlay.
     *
     * <p>Capture frames ({@link Frame.FrameType#FrameTypeCapture}) are
     * skipped and left as {@code null} entries.  The returned array has
     * {@code min(echoFrames, 4)} elements, or none if there is nothing to show.</p>
     *
     * @param currentFrame the frame at the playhead position
     * @return array of echo frames, {@code null} where not applicable
     */
    private Frame[] collectEchoFrames(Frame currentFrame) {
        // Capped at 4 to match the number of thumbnail views created in the constructor.
        int maxFrames = Math.min(echoFrames, 4);
        if (maxFrames < 1 || currentFrame == null || frameList == null) {
            return new Frame[0];
        }
        int pos = frameList.indexOf(currentFrame);
        if (pos == -1) {
            DebugLog.log("Frame not found!");
            return new Frame[0];
        }

        Frame[] frames = new Frame[maxFrames];
        int index = 0;
        // The index advances even for skipped capture frames, so each slot keeps its distance from
        // the current frame. For example, with 3 echoes at position 5 and a capture at 4, the
        // result is [null, frame 3, frame 2].
        while (index < maxFrames) {
            pos = pos - 1;
            if (pos < 0) {
                // Near the start of the list the walk stops early, leaving trailing null entries.
                break;
            }
            Frame frame = frameList.get(pos);
            if (frame.getFrameType() != Frame.FrameType.FrameTypeCapture) {
                frames[index] = frame;
            }
            index = index + 1;
        }

        return frames;
    }

    /**
     * Resolves a frame for preview rendering.
     *
     * <p>If {@code frame} is a capture placeholder, the last frame of the
     * {@link FrameList} is used instead.</p>
     *
     * @param frame the requested frame (may be a capture placeholder)
     * @return a renderable frame, or {@code null} if no suitable frame is found
     */
    private Frame resolveFrame(Frame frame) {
        Frame previewFrame = frame;

        if (previewFrame != null) {
            if (previewFrame.getFrameType() == Frame.FrameType.FrameTypeCapture) {
                previewFrame = null;
                // Uses the project's list, not the frameList field; an empty or null list yields
                // null.
                FrameList frameList = movie.getFrameList();
                if (frameList != null) {
                    if (frameList.size() > 0) {
                        previewFrame = frameList.get(frameList.size() - 1);
                    }
                }
            }
        }

        return previewFrame;
    }

    /**
     * Submits an async preview request to {@link #imageRequester} for the given frame.
     *
     * <p>When {@code frameMode} is {@code false} a full-quality render is scheduled
     * after 500 ms via the {@link #delayedUpdate} runnable.</p>
     *
     * @param frame         the frame to display
     * @param previewType   requested image quality type
     * @param overrideSameFrame if {@code true}, re-renders even if {@code frame} is the current frame
     */
    private void showFrame(Frame frame, ImageProducer.ImageProducerType previewType, boolean overrideSameFrame) {

        // These early returns happen before any state changes, so currentFrame stays as it was.
        if (previewImage == null) {
            return;
        }

        if (imageRequester == null) {
            return;
        }

        if (frameList == null) {
            return;
        }

        if (frame == null) {
            return;
        }

        // Ignore if frame is same.
        if (frame == currentFrame) {
            if (overrideSameFrame == false) {
                DebugLog.log("Ignore update. Frame is already shown.");
                return;
            }
        }
        currentFrame = frame;
        displayType = previewType;
        frameMode = (previewType == ImageProducer.ImageProducerType.ImageProducerTypeFrame);

        // Outside frame mode, schedule a full-quality render after a short delay.
        this.removeCallbacks(delayedUpdate);
        if (frameMode == false) {
            this.postDelayed(delayedUpdate, 500);
        }

        // Resolve frame.
        Frame previewFrame = resolveFrame(frame);

        // Compute thumbnail type.
        ImageProducer.ImageProducerType thumbnailType = (previewType == ImageProducer.ImageProducerType.ImageProducerTypeFrame) ? ImageProducer.ImageProducerType.ImageProducerTypePreview : ImageProducer.ImageProducerType.ImageProducerTypeThumb;

        // Echo frames come from the requested frame, not the resolved one, so a capture
        // placeholder shows the frames before it.
        this.imageRequester.submitRequest(new PreviewImageLoader.PreviewRequest(true,
                previewFrame,
                previewType,
                collectEchoFrames(frame),
                thumbnailType,
                new SizeD(this.getWidth(), this.getHeight()), this.effect));
    }

    /**
     * Releases all resources held by this view.
     *
     * <ul>
     *   <li>Unregisters all broadcast receivers from {@link LocalBroadcaster}.</li>
     *   <li>Removes pending {@link #delayedUpdate} callbacks.</li>
     *   <li>Shuts down {@link #imageRequester}.</li>
     * </ul>
     *
     * @see LocalBroadcaster#removeObservers(Object, Context)
     */
    public void release() {
        LocalBroadcaster.removeObservers(this, this.getContext());
        // Stops a pending upgrade from calling showFrame after release.
        this.removeCallbacks(delayedUpdate);
        if (this.imageRequester != null) {
            this.imageRequester.shutdown();
            this.imageRequester = null;
        }
        // With previewImage null, showFrame and the loader callbacks become no-ops.
        this.previewImage = null;
    }

    /**
     * Configures the view for {@code aMovie} and registers for playhead and effect broadcasts.
     *
     * <p>Broadcasts registered here are removed by {@link #release()}.</p>
     *
     * @param aMovie the project model shown in this preview view
     */
    public void setMovie(Project aMovie) {

        if (this.imageRequester != null)
        {
            // The old loader is shut down before being replaced.
            this.imageRequester.shutdown();
        }

        this.movie = aMovie;
        this.producer = new ImageProducer(this.movie);
        this.producer.setCacheEnabled(true);
        this.frameList = this.movie.getFrameList();
        effect = movie.getEffect();

        // Create image requester.
        this.imageRequester = new PreviewImageLoader(this.producer, this.movie.getImageCache(), new PreviewImageLoader.PreviewImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                // Callbacks can arrive after release, hence the null check.
                if (previewImage != null) {
                    previewImage.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onBatchLoaded(Bitmap[] bitmaps) {
                if (previewImage == null) {
                    return;
                }

                for (int i = 0; i < bitmaps.length; i++) {
                    // Extra bitmaps are ignored; with fewer bitmaps the remaining thumbnails keep
                    // their old images.
                    if (i < thumbnails.size()) {
                        thumbnails.get(i).setImageBitmap(bitmaps[i]);
                    }
                }
            }
        });

        // Preview position changed.
        LocalBroadcaster.addObserver(this, this.getContext(), "NotificationDidMovePlayhead", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable<String, Object> data = (Hashtable<String, Object>) intent.getSerializableExtra("USER_DATA");
                if (data == null) {
                    DebugLog.log("Error: No user data.");
                    return;
                }
                // Get frame.
                Frame frame = (Frame) data.get("FRAME");
                showPlayheadFrame(frame);
            }
        });

        // Movie effect changed.
        LocalBroadcaster.addObserver(this, this.getContext(), "NotificationDidChangeMovieEffect", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable<String, Object> data = (Hashtable<String, Object>) intent.getSerializableExtra("USER_DATA");
                if (data == null || !data.containsKey("EFFECT")) {
                    DebugLog.log("Error: No user data.");
                    return;
                }
                Integer effectID = (Integer) data.get("EFFECT");
                if (effectID == null) {
                    DebugLog.log("Error: No user data.");
                    return;
                }
                // Stored before refreshing so the new request uses the new effect.
                effect = effectID;
                FrameList thelist = (movie != null) ? movie.getFrameList() : null;
                if (thelist == null) {
                    return;
                }
                // Has an effect only if the list's current frame is the one shown.
                refreshFrame(thelist.getCurrentFrame());
            }
        });
    }

    /**
     * Updates the preview to show {@code frame} at the current {@link #previewType}.
     *
     * @param frame the frame to show
     */
    public void showPlayheadFrame(Frame frame) {
        showFrame(frame, previewType, false);
    }

    /**
     * Invalidates the cached frame images for {@code frame} and
     * re-renders the preview if that frame is currently displayed.
     *
     * @param frame the frame whose images were modified
     * @see PreviewImageLoader#invalidatePreview(Frame)
     */
    public void refreshFrame(Frame frame) {
        // Frames not currently shown are ignored, including their cached images.
        if (frame != currentFrame) {
            return;
        }

        if (imageRequester != null) {
            this.imageRequester.invalidatePreview(frame);
            // The resolved frame is invalidated too, because a capture placeholder displays the
            // last frame's image.
            this.imageRequester.invalidatePreview(resolveFrame(frame));
        }

        // Requested at preview quality, so a delayed full-quality render follows.
        showFrame(frame, ImageProducer.ImageProducerType.ImageProducerTypePreview, true);
    }

    /**
     * Sets the opacity of the onion-skin thumbnail strip.
     *
     * @param alpha opacity in the range {@code [0.0, 1.0]} (0 = invisible, 1 = fully opaque)
     */
    public void setOnionSkinAlpha(float alpha) {
        ViewGroup container = (ViewGroup) this.findViewById(R.id.frameeditor_preview__thumbs);
        container.setAlpha(alpha);
    }

    /**
     * Sets the number of echo frames shown in the onion-skin thumbnail strip.
     *
     * <p>Clears all thumbnail images when the count changes and
     * re-submits the current frame to {@link #imageRequester} to reload
     * the thumbnails.</p>
     *
     * @param count number of echo frames to display
     * @see #collectEchoFrames(Frame)
     */
    public void setOnionSkinEchoFrames(int count) {
        if (count > 0) {
            // A count of n shows n - 1 echo frames, e.g. 3 gives 2; zero and negative values pass
            // unchanged and show none.
            count = count - 1;
        }

        if (count == echoFrames) {
            // An unchanged count keeps the current thumbnails.
            return;
        }

        echoFrames = count;

        // Clear all thumbnail image views.
        for (ImageView imageView : thumbnails) {
            // Cleared first because a reload sets only as many thumbnails as bitmaps returned, and
            // stale images would remain.
            imageView.setImageBitmap(null);
        }

        // Trigger reload of the thumbnails for the current frame.
        if (imageRequester != null) {
            if (currentFrame != null) {
                // Only echo frames are requested; the preview frame is null and the thumbnails use
                // Preview type.
                imageRequester.submitRequest(new PreviewImageLoader.PreviewRequest(false, null,
                        displayType,
                        collectEchoFrames(currentFrame),
                        ImageProducer.ImageProducerType.ImageProducerTypePreview,
                        new SizeD(this.getWidth(), this.getHeight()), this.effect));
            }
        }
    }
}
