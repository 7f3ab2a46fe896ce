/*
 * Drives painting on the frames of a stop-motion project, on top of PainterActivity's canvas,
 * document and layer handling. onCreate loads the project and picks the starting frame without
 * drawing it; layoutCanvas then sizes the onionskin view and calls renderFrame, which loads either
 * saved canvas data (Paint mode) or the frame image as mask content (Mask mode). Each move to
 * another frame, by the next button or the frame selector panel, goes through switchToFrame, which
 * saves the old frame, clears the painter, renders the new frame and refreshes the next button and
 * counter. currentFrame is the state all these methods share.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.CodedException;
import app.core.ScreenSizes;
import app.core.DeviceInfo;
import app.core.AppUtils;
import app.core.Localizer;
import app.core.DebugLog;
import app.core.SessionStore;
import app.core.SizeD;
import data.PropertyMap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.capture.CAOnionskinController;
import com.welvilin.stopmotionstudio.frameeditor.CAAnimationGuideView;
import com.welvilin.stopmotionstudio.frameeditor.CAPreviewView;
import com.welvilin.stopmotionstudio.frameeditor.ImageProducer;
import com.welvilin.stopmotionstudio.frameeditor.ImageProducer.ImageProducerType;
import com.welvilin.stopmotionstudio.ui.CAImageButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationPanel;

import java.util.Locale;

/**
 * Paints over one frame of the project registered in SessionStore as "CAProject", starting at
 * the intent's FRAME_INDEX. The current frame is saved whenever the frame changes and when the
 * painter closes. Closing always ends with RESULT_OK.
 */
public class CAProjectPainterActivity extends PainterActivity {
    /**
     * Guide overlay handed to the onionskin controller; released when the painter closes.
     */
    private CAAnimationGuideView guideView;
    /**
     * Shows the project's playhead frame; renderFrame moves it to the frame being painted.
     */
    private CAPreviewView previewView;
    private FrameLayout liveView;
    /**
     * The frame being painted. It is set from FRAME_INDEX in onCreate and changed only by
     * switchToFrame, and every save, render and counter update reads it.
     */
    private app.project.Frame currentFrame;
    /**
     * Wired in onCreate to the preview, guide and live views. layoutCanvas sets its height, and
     * both selector panels receive it.
     */
    private CAOnionskinController onionskinController;

    /**
     * Opens a panel for picking another frame whose image becomes the mask in layer 0. The masking
     * button stays selected while the panel is open, and the panel listener deselects it.
     */
    private void showMaskingFrameSelector() {
        CAImageButton maskingFrameButton = findViewById(R.id.CAImageButtonMaskFrame);
        maskingFrameButton.setSelected(true);

        // .. spawn a new frame selector
        LinearLayout parentContainer = findViewById(R.id.CAImagePainterActivityConfigurationContainer);
        ConfigurationPanel configurationPanel = new ConfigurationPanel(this, null, parentContainer);
        FrameLayout subContainer = findViewById(R.id.configurationViewSubContainer);
        FrameConfiguration frameView = new FrameConfiguration(this, null, mediaProvider, currentFrame, onionskinController, Localizer.translate("Select Masking Frame"), R.drawable.ic_image_white_36);
        configurationPanel.setConfigurationContentView(frameView);
        configurationPanel.setConfigurationViewListener(() -> {
            // The mask is replaced only when the panel's isCancelled flag is false. The frame restore
            // and button reset below run either way.
            if (!configurationPanel.isCancelled) {
                try {
                    ImageProducer producer = new ImageProducer(mediaProvider);
                    app.project.Frame frame = mediaProvider.getFrames().getCurrentFrame();
                    // Compared by reference: picking the frame already being painted leaves the
                    // mask untouched.
                    if (frame != currentFrame) {
                        // .. when the frame has changed.
                        Bitmap maskingImage = producer.getImage(frame, ImageProducerType.ImageProducerTypeFrame, ScreenSizes.hdSize());
                        // Layer 0 is cast to ImageLayer. Any other layer type there throws
                        // ClassCastException, which the catch below reports.
                        ImageLayer l = (ImageLayer) getLayers().get(0);
                        l.setImage(maskingImage);
                    }
                } catch (Exception e) {
                    AppUtils.showError(this, e, "CAProjectPainter", 353);
                }
            }
            // restore the frame
            mediaProvider.getFrames().setCurrentFrame(currentFrame);
            maskingFrameButton.setSelected(false);
        });
    }

    /**
     * A confirmed pick becomes the painted frame through switchToFrame, so the current frame is
     * saved first. Cancelling only deselects the counter button.
     */
    private void showFrameSelector() {
        Button currentFrameButton = findViewById(R.id.buttonCurrentFrame);
        currentFrameButton.setSelected(true);

        // .. spawn a new frame selector
        LinearLayout parentContainer = findViewById(R.id.CAImagePainterActivityConfigurationContainer);
        ConfigurationPanel configurationPanel = new ConfigurationPanel(this, null, parentContainer);
        FrameLayout subContainer = findViewById(R.id.configurationViewSubContainer);
        FrameConfiguration frameView = new FrameConfiguration(this, null, mediaProvider, currentFrame, onionskinController, Localizer.translate("Select Frame to Edit"), R.drawable.ic_skip_next_white_36);
        configurationPanel.setConfigurationContentView(frameView);
        configurationPanel.setConfigurationViewListener(() -> {
            if (!configurationPanel.isCancelled) {
                try {
                    switchToFrame(mediaProvider.getFrames().getCurrentFrame());
                } catch (Exception e) {
                    AppUtils.showError(this, e, "CAProjectPainter", 303);
                }
            }
            currentFrameButton.setSelected(false);
        });
    }

    /**
     * Reference comparison, so re-picking the same frame neither saves nor re-renders. saveCanvas
     * reads the live canvas through buildDocument and captureCanvas, so it must run before
     * super.closePainter() clears it. If the save throws, the switch stops and currentFrame keeps
     * the old frame.
     */
    private void switchToFrame(app.project.Frame frame) throws Exception {
        if (currentFrame == frame) {
            DebugLog.log("We are already on this frame. Do nothing.");
            // .. same frame
            return;
        }
        // .. save the old frame
        saveCanvas(currentFrame);
        // .. clear previous
        super.closePainter();
        // .. switch to the new frame
        currentFrame = frame;
        // .. render the new frame
        renderFrame(frame);
        // .. check on each transition the navigation buttons
        updateNavigationButtons();
    }

    /**
     * The onionskin background comes from resolveFrame(frame), and the preview playhead moves to
     * that same resolved frame. In Mask mode, saved data is ignored and the document starts empty
     * over the frame's HD image. In Paint mode, the base image is the cached canvas-<name>.jpg and
     * the vector data comes from canvas-<name>.cv2. A frame named "f12" uses "canvas-f12.jpg" and
     * "canvas-f12.cv2".
     */
    private void renderFrame(app.project.Frame frame) throws CodedException {
        ImageProducer producer = new ImageProducer(mediaProvider);
        app.project.Frame resolvedFrame = mediaProvider.getFrames().resolveFrame(frame);
        Bitmap onionskinImage = producer.getImage(resolvedFrame, ImageProducerType.ImageProducerTypeFrame, ScreenSizes.hdSize());
        // .. set the frame into the preview view
        previewView.showPlayheadFrame(resolvedFrame);

        Bitmap lastCanvasImage = null;
        if (mode == PainterMode.Mask) {
            // .. forget about saved canvas data on masking mode
            loadDocument(null, onionskinImage, producer.getImage(frame, ImageProducerType.ImageProducerTypeFrame, ScreenSizes.hdSize()));
        } else {
            String lastCanvasFileName = String.format("canvas-%s.jpg", frame.getName());
            // first try to load the image from cache.
            lastCanvasImage = mediaProvider.getCachedBitmap(lastCanvasFileName);
            if (lastCanvasImage == null) {
                // .. update the image
                lastCanvasImage = producer.getImage(frame, ImageProducerType.ImageProducerTypeFrame, ScreenSizes.hdSize());
                SizeD imageSize = new SizeD(lastCanvasImage.getWidth(), lastCanvasImage.getHeight());
                mediaProvider.saveCachedBitmap(lastCanvasImage, imageSize, 0.7, 0f, lastCanvasFileName);
            }
            // .. now load the canvas data
            String canvasFileName = String.format("canvas-%s.cv2", frame.getName());
            loadDocument(mediaProvider.loadCanvasData(canvasFileName), onionskinImage, lastCanvasImage);
        }
    }

    /**
     * The next button is enabled only when updateNavigationButtons found a next frame that is not
     * a capture frame.
     */
    private void showNextFrame() throws Exception {
        switchToFrame(mediaProvider.getFrames().getNextFrame(currentFrame));
    }

    /**
     * In Paint mode an unchanged content hash returns before anything is written. The frame image
     * is then not re-rendered and the frame is not marked dirty. Mask mode always re-renders the
     * frame image.
     */
    private void saveCanvas(app.project.Frame frame) throws Exception {
        if (mode == PainterMode.Paint) {
            // buildDocument snapshots the current canvas, and its content hash is compared with
            // that of document.
            PropertyMap newDocument = buildDocument();
            // .. compare to the current document
            if (newDocument.getContentHash().compareTo(document.getContentHash()) == 0) {
                // .. nothing to save
                DebugLog.log("No changes. Omit save.");
                return;
            }
            // .. save the document
            String canvasFileName = String.format("canvas-%s.cv2", frame.getName());
            // Only Paint mode writes the .cv2 data, so renderFrame in Mask mode has no saved data
            // to read back.
            mediaProvider.saveCanvasData(newDocument, canvasFileName);
        }

        // .. save the capture
        ImageProducer producer = new ImageProducer(mediaProvider);
        // The capture is stamped at density 72 and passed to renderAllTypes for frame. It is then
        // recycled, so it must not be touched afterwards.
        Bitmap canvasImage = captureCanvas();
        canvasImage.setDensity(72);
        producer.renderAllTypes(canvasImage, 0f, frame);
        canvasImage.recycle();
        frame.setDirty(Boolean.TRUE);
    }

    private void updateNavigationButtons() {
        ImageButton nextFrameButton = findViewById(R.id.buttonNextFrame);
        app.project.Frame nextFrame = mediaProvider.getFrames().getNextFrame(currentFrame);
        // Next stays disabled at the last frame and before a capture frame, so this button never
        // steps onto a capture frame.
        nextFrameButton.setEnabled((nextFrame != null) && nextFrame.getType() != app.project.Frame.FrameType.FrameTypeCapture);
        updateFrameCounter();
    }

    /**
     * Releases the guide and preview views, saves the current frame, clears the painter and
     * finishes. A failed save is reported, and closing continues anyway.
     */
    @Override
    protected void closePainter() {
        if (guideView != null) {
            guideView.release();
        }
        if (previewView != null) {
            previewView.release();
        }


        try {
            saveCanvas(currentFrame);
        } catch (Exception e) {
            AppUtils.showError(this, e, "CAProjectPainter", 205);
        }

        super.closePainter();

        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void layoutCanvas() {
        // onCreate may already have finished the activity before this posted layout runs.
        if (isFinishing()) return;
        try {
            ViewGroup canvasContainer = findViewById(R.id.CAImagePainterActivityCanvasContainer);
            ViewGroup navigationContainer = findViewById(R.id.galleryPainterNavigation);
            // Height left for the onionskin after the navigation bar and a 10 dp margin.
            float availableHeight = canvasContainer.getHeight() - navigationContainer.getHeight() - DeviceInfo.dpToPx(10);

            // .. layout the onionskin view.
            int onionskinHeight = (int) Math.max(DeviceInfo.dpToPx(290), Math.min(DeviceInfo.dpToPx(350), availableHeight * 0.80));
            onionskinController.getLayoutParams().height = onionskinHeight;

            // .. re-render the current frame
            renderFrame(currentFrame);
        } catch (Exception e) {
            AppUtils.showError(this, e, "CAProjectPainter", 82);
        }
    }

    void updateFrameCounter() {
        Button currentFrameButton = findViewById(R.id.buttonCurrentFrame);
        int currentIndex = mediaProvider.getFrames().getIndex(currentFrame);
        int frameCount = mediaProvider.getFrames().getCount();
        // Shows the 1-based position: index 2 of 12 frames reads "3 / 12". Locale.US keeps the
        // digits ASCII.
        currentFrameButton.setText(String.format(Locale.US, "%d / %d", currentIndex + 1, frameCount));
    }

    //Retrieve from Intent the frame to edit
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.log("CAProjectPainterActivity - onCreate");

        // .. retrieve the frame index
        Intent intent = getIntent();
        // -1 also marks a missing extra, so an explicit index of -1 is rejected too.
        int frameIndex = intent.getIntExtra("FRAME_INDEX", -1);
        if (frameIndex == -1) {
            DebugLog.log("No frame index found in intend.");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The project comes from SessionStore, not from the intent. Each early exit in this method
        // returns RESULT_CANCELED, while closePainter returns RESULT_OK.
        mediaProvider = (app.project.Project) SessionStore.getInstance().get("CAProject");
        if (mediaProvider == null) {
            DebugLog.log("No project found.");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            mediaProvider.load();
        } catch (Exception e) {
            DebugLog.log("Project load error.");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The index is passed on without a range check; getFrame decides what an out-of-range
        // index yields.
        currentFrame = mediaProvider.getFrames().getFrame(frameIndex);

        previewView = findViewById(R.id.previewView);
        previewView.setMovie(mediaProvider);

        guideView = findViewById(R.id.guideView);
        liveView = findViewById(R.id.liveView);

        onionskinController = findViewById(R.id.onionskinController);
        onionskinController.setPreviewView(previewView);
        onionskinController.setViewGuides(guideView);
        onionskinController.setViewLive(liveView);
        onionskinController.setOnionskinChangeListener((show) -> {
        });
        onionskinController.updateFromSettings();


        ImageButton nextFrameButton = findViewById(R.id.buttonNextFrame);
        nextFrameButton.setOnClickListener(v -> {
            // .. next frame
            try {
                showNextFrame();
            } catch (Exception e) {
                AppUtils.showError(this, e, "CAProjectPainter", 61);
            }
        });

        Button currentFrameButton = findViewById(R.id.buttonCurrentFrame);
        currentFrameButton.setOnClickListener(v -> {
            // ... show the current frame selector
            try {
                showFrameSelector();
            } catch (Exception e) {
                AppUtils.showError(this, e, "CAProjectPainter", 76);
            }
        });


        CAImageButton maskingFrameButton = findViewById(R.id.CAImageButtonMaskFrame);
        maskingFrameButton.setOnClickListener(v -> {
            // ... show the masking frame selector
            try {
                showMaskingFrameSelector();
            } catch (Exception e) {
                AppUtils.showError(this, e, "CAProjectPainter", 98);
            }
        });

        // Sets the next button and counter for the starting frame before any frame has been
        // rendered.
        updateNavigationButtons();

        DebugLog.log("CAProjectPainterActivity Exit onCreate");
    }

    /**
     * The null check covers the early finish() paths in onCreate, where previewView has not been
     * assigned yet.
     */
    @Override
    protected void onDestroy() {
        if (previewView != null) {
            previewView.release();
        }
        super.onDestroy();
    }

}
