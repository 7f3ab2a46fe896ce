/*
 * Shows a project's guide overlays (grids, curves, safe areas, reference images or video, camera
 * info, level, drawings, text and shapes) as stacked, non-interactive layers over the frame
 * editor. setProject stores the project, subscribes to playhead notifications and calls reload.
 * reload rebuilds every layer from the project's guide file or a bundled default table, and turns
 * drawing layers into image layers. Playhead moves become a millisecond position on the guide
 * video layer, derived from the frame index and the project frame rate. onLayout keeps the layer
 * stack at 16:9, scaling a fixed 960×540 canvas on wide views.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import app.core.DebugLog;
import app.core.CodedException;
import app.core.FileManager;
import app.core.LocalBroadcaster;
import app.core.SizeD;
import data.DataArray;
import data.DataFloat;
import data.PropertyMap;
import app.project.Frame;
import app.project.Project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.painter.CameraInfoLayer;
import com.welvilin.stopmotionstudio.painter.BackgroundLayer;
import com.welvilin.stopmotionstudio.painter.DrawingLayer;
import com.welvilin.stopmotionstudio.painter.FaceLayer;
import com.welvilin.stopmotionstudio.painter.GuideCurveLayer;
import com.welvilin.stopmotionstudio.painter.GuideGridLayer;
import com.welvilin.stopmotionstudio.painter.GuideImageLayer;
import com.welvilin.stopmotionstudio.painter.GuideVideoLayer;
import com.welvilin.stopmotionstudio.painter.ImageLayer;
import com.welvilin.stopmotionstudio.painter.LevelGuideLayer;
import com.welvilin.stopmotionstudio.painter.PainterLayer;
import com.welvilin.stopmotionstudio.painter.ShapeLayer;
import com.welvilin.stopmotionstudio.painter.TVSafeGuideLayer;
import com.welvilin.stopmotionstudio.painter.TextLayer;

import java.util.Hashtable;

public class CAAnimationGuideView extends RelativeLayout {
    /**
     * Sole child of this view and parent of all guide layers; child order is stacking order, and
     * reload empties and refills it.
     */
    private FrameLayout layerContainer;
    /**
     * Null until setProject runs.
     */
    Project document;

    public CAAnimationGuideView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupLayerContainer();
    }

    /**
     * Builds the layer for one type on a 960×540 canvas and appends it to the container, so the
     * caller gets a layer that is already on screen. Returns null for any type without a case
     * here.
     */
    private PainterLayer createLayer(PainterLayer.LayerType type) {
        PainterLayer layer = null;
        Context context = getContext();
        // Same 960×540 base that onLayout keeps for the container, so layer coordinates do not
        // depend on the view's size.
        SizeD size = new SizeD(960.0, 540.0);
        switch (type) {
            case Text:
                layer = new TextLayer(context, size);
                break;
            case Shape:
                layer = new ShapeLayer(context, size);
                break;
            case Image:
                layer = new ImageLayer(context, size);
                break;
            case Background:
                layer = new BackgroundLayer(context, size);
                break;
            case Drawing:
                layer = new DrawingLayer(context, size);
                break;
            case Face3D:
                layer = new FaceLayer(context, size);
                break;
            case GuideGrid:
                layer = new GuideGridLayer(context, size);
                break;
            case GuideCurve:
                layer = new GuideCurveLayer(context, size);
                break;
            case GuideTVSafe:
                layer = new TVSafeGuideLayer(context, size);
                break;
            case GuideMediaImage:
                layer = new GuideImageLayer(context, size);
                ((GuideImageLayer)layer).setMediaManager(document);
                break;
            case GuideMediaVideo:
                layer = new GuideVideoLayer(context, size);
                ((GuideVideoLayer)layer).setMediaManager(document);
                break;
            case CameraInfo:
                layer = new CameraInfoLayer(context, size);
                break;
            case GuideLevel:
                layer = new LevelGuideLayer(context, size);
                break;
            default:
                DebugLog.logDebug("Layer not supported.");
        }
        if (layer == null) return null;
        // Appending puts each new layer above those created earlier, so the order of the saved
        // layer array becomes the drawing order.
        layerContainer.addView(layer);
        return layer;
    }

    /**
     * Seeks the guide video to the frame in a playhead notification, but only while this view is
     * visible and a video layer exists.
     */
    private void handlePlayheadData(Hashtable<String, Object> userData) {
        if (getVisibility() == VISIBLE) {
            GuideVideoLayer videoLayer = (GuideVideoLayer) findLayer(PainterLayer.LayerType.GuideMediaVideo);
            if (videoLayer != null) {
                int frameIndex = -1;

                // An explicit EXPANDED_INDEX wins over looking the frame up; a missing key or null
                // value leaves the index at -1.
                if (userData.containsKey("EXPANDED_INDEX")) {
                    Integer expandedIndex = (Integer) userData.get("EXPANDED_INDEX");
                    if (expandedIndex != null) {
                        frameIndex = expandedIndex;
                    }
                }

                if (frameIndex == -1) {
                    Frame frame = (Frame) userData.get("FRAME");
                    // lastIndexOf gives the last position if the same frame object occurs more
                    // than once, and -1 if it is absent, in which case nothing is seeked.
                    frameIndex = document.getFrameList().getFrames().lastIndexOf(frame);
                }

                if (frameIndex != -1) {
                    // Frame index over frame rate gives seconds, truncated to whole milliseconds;
                    // for example index 30 at 12 fps gives 2500 ms, and index 1 at 24 fps gives 41
                    // ms.
                    int millisecond = (int) (1000 * ((double) frameIndex / document.getFrameRate()));
                    videoLayer.setPlaybackPosition(millisecond);
                }
            }
        }
    }

    /**
     * Same frame-to-millisecond conversion as handlePlayheadData, without the visibility check; an
     * index of -1 or a missing video layer is ignored.
     */
    private void seekVideoLayer(int frameIndex) {
        GuideVideoLayer videoLayer = (GuideVideoLayer) findLayer(PainterLayer.LayerType.GuideMediaVideo);
        if (videoLayer != null && frameIndex != -1) {
            int millisecond = (int) (1000 * ((double) frameIndex / document.getFrameRate()));
            videoLayer.setPlaybackPosition(millisecond);
        }
    }

    /**
     * The container starts at MATCH_PARENT and is centred; onLayout later replaces its width and
     * height and may scale it about its centre.
     */
    private void setupLayerContainer() {
        layerContainer = new FrameLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layerContainer.setLayoutParams(params);
        ((LayoutParams) layerContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(layerContainer);
    }

    /**
     * Removes every observer registered under this view, including the playhead receiver added in
     * setProject.
     */
    public void release() {
        LocalBroadcaster.removeObservers(this, getContext());
    }

    /**
     * Linear scan of the container's children; returns the first layer of the requested type, or
     * null.
     */
    public PainterLayer findLayer(PainterLayer.LayerType layerType) {
        for (int i = 0; i < layerContainer.getChildCount(); i++) {
            View v = layerContainer.getChildAt(i);
            if (v instanceof PainterLayer) {
                PainterLayer layer = (PainterLayer) v;
                if (layer.getPainterLayerType() == layerType) return layer;
            }
        }
        return null;
    }

    /**
     * Discards all current layers and rebuilds them from the project's guides.dp3, falling back to
     * the bundled default table when the project has none. It stops silently if neither source
     * yields a map, or if "data" or "data.layer" is missing.
     */
    public void reload()  {
        layerContainer.removeAllViews();

        PropertyMap canvasFile = null;
        try {
            // A CodedException here is treated like an absent file, so the default table is tried
            // next.
            canvasFile = document.readFile("guides.dp3");
        } catch (CodedException e) {
            DebugLog.logDebug("File not found.");
        }
        if (canvasFile == null) {
            canvasFile = FileManager.getInstance().loadDictionaryResource(R.raw.table_guide_defaults);
        }
        if (canvasFile == null) {
            DebugLog.logDebug("No canvas file found.");
            return;
        }

        PropertyMap dataItem = (PropertyMap) canvasFile.get("data");
        if (dataItem == null) {
            DebugLog.logDebug("No data found in canvas file found.");
            return;
        }

        DataArray layersArray = (DataArray) dataItem.get("layer");
        if (layersArray == null) {
            DebugLog.logDebug("No data found in canvas file found.");
            return;
        }

        for (int i = 0; i < layersArray.size(); i++) {
            PropertyMap layerData = (PropertyMap) layersArray.getItem(i);
            // The type is stored as a float and used as an ordinal into LayerType.values(), so the
            // enum's order must match the saved numbers.
            DataFloat layerTypeProp = (DataFloat) layerData.getValue("layer-type");

            PainterLayer layer = createLayer(PainterLayer.LayerType.values()[layerTypeProp.toInt()]);
            if (layer != null) {
                layer.applyState(layerData);
                // Guide layers are display-only; disabling them keeps them from being edited.
                layer.setEnabled(false);
                // Convert drawing layers to image
                if (layer.getPainterLayerType() == PainterLayer.LayerType.Drawing) {
                    // Rasterize layer
                    Bitmap image = layer.getThumbnail();

                    // Add new image layer and remove draw layer.
                    ImageLayer imageLayer = (ImageLayer) createLayer(PainterLayer.LayerType.Image);
                    // The new image layer is appended after the drawing layer; once the drawing
                    // layer is removed it takes that slot relative to earlier layers and still
                    // sits below layers read later.
                    if (imageLayer != null) {
                        imageLayer.setImage(image);
                        imageLayer.setAlpha(layer.getAlpha());
                        imageLayer.setVisibility(layer.getVisibility());
                    }
                    // After removal the drawing layer matches none of the type checks below, so
                    // only its rasterised copy remains.
                    layerContainer.removeView(layer);
                }

                if (layer.getPainterLayerType() == PainterLayer.LayerType.CameraInfo) {
                    CameraInfoLayer info = (CameraInfoLayer) layer;
                    // Camera info layers have to be told explicitly to start listening for
                    // updates.
                    info.registerNotifications();
                }

                if (layer.getPainterLayerType() == PainterLayer.LayerType.GuideMediaVideo) {
                    if (layer instanceof GuideVideoLayer) {
                        ((GuideVideoLayer)layer).preparePlayback();
                    }
                    // Shows the video at the current frame right away instead of waiting for the
                    // next playhead move; indexOf uses the first occurrence of the frame.
                    if (document != null) {
                        Frame frame = document.getFrameList().getCurrentFrame();
                        int frameIndex = document.getFrameList().getFrames().indexOf(frame);
                        seekVideoLayer(frameIndex);
                    }
                }
            }
        }
    }

    /**
     * The document is assigned before reload because media layers and the initial seek read
     * it.
     */
    public void setProject(Project document) {
        this.document = document;
        // The receiver is registered under this view, so release removes it. On each move it runs
        // handlePlayheadData, then resolves the frame index the same way (EXPANDED_INDEX first,
        // otherwise the last position of FRAME) and seeks once more through seekVideoLayer.
        LocalBroadcaster.addObserver(this, getContext(), "NotificationDidMovePlayhead", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable<String, Object> userData = (Hashtable<String, Object>) intent.getSerializableExtra("USER_DATA");
                handlePlayheadData(userData);

                int frameIndex = -1;

                if (userData.containsKey("EXPANDED_INDEX")) {
                    Integer expandedIndex = (Integer) userData.get("EXPANDED_INDEX");
                    if (expandedIndex != null) {
                        frameIndex = expandedIndex;
                    }
                }

                if (frameIndex == -1) {
                    // The frame lookup is skipped while no project or frame list is set, leaving
                    // the index at -1 so the handler returns.
                    if (CAAnimationGuideView.this.document != null && CAAnimationGuideView.this.document.getFrameList() != null) {
                        Frame frame = (Frame) userData.get("FRAME");
                        frameIndex = CAAnimationGuideView.this.document.getFrameList().getFrames().lastIndexOf(frame);
                    }
                }

                if (frameIndex == -1) return;

                seekVideoLayer(frameIndex);
            }
        });
        reload();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Sizes are recomputed only when this view's bounds changed.
        if (changed) {
            // Size the layer container to 16:9; wider than 960 px it is scaled up instead.
            int width = getWidth();
            // Width 800 gives height ceil(450.0) = 450.
            int height = (int) Math.ceil(width *  0.5625);
            if (width > 960) {
                // Width 1280 keeps the container at 960×540 and scales it by 1280 / 960 ≈ 1.333,
                // so it covers 1280×720; X and Y share one factor to keep 16:9.
                float minScaleX = width / 960f;
                layerContainer.getLayoutParams().width = (int)960d;
                layerContainer.getLayoutParams().height = (int)540d;
                layerContainer.setScaleX(minScaleX);
                layerContainer.setScaleY(minScaleX);
            } else {
                layerContainer.getLayoutParams().width = width;
                layerContainer.getLayoutParams().height = height;
            }
        }
    }
}
