/*
 * Holds chroma-key state and image orientation for a capture source, and applies both to bitmaps.
 * Key color and sensitivity are stored in PreferenceStore and pushed into a ChromaKeyFilter by the
 * constructor and by each setter, so every controller uses the last saved values. The backdrop is
 * cached in memory, saved to and loaded from the attached Project's directory, or taken from a
 * bundled asset. Subclasses pass captured frames through applyChromaKey and then applyOrientation.
 */
package com.welvilin.stopmotionstudio.capture;

import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.FileManager;
import app.core.AppUtils;
import app.core.PreferenceStore;
import app.core.SizeD;
import app.chromakey.ChromaKeyFilter;
import app.chromakey.ChromaKeySettings;
import filters.PixelMap;
import app.project.Project;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Locale;

public abstract class BaseCaptureController extends CaptureSource implements ChromaKeySettings, CameraController {

    private boolean chromaKeyEnabled;

    private CameraController.CameraOrientation imageOrientation = CameraOrientation.CAImageOrientationUp;

    ChromaKeyFilter chromaKeyer = new ChromaKeyFilter();
    private Bitmap backdrop;

    /**
     * Project whose directory holds backdrop.jpg. It stays null until setStorage is called; while
     * it is null, getBackdrop goes straight to the bundled asset.
     */
    private Project storage;

    public BaseCaptureController(CaptureSourceInfo source) {
        super(source);
        chromaKeyer.setKeyColor(getKeyColor());
        chromaKeyer.threshold = getSensitivity();
    }

    @Override
    public void attachPreview(FrameLayout container) {
        super.attachPreview(container);
    }

    @Override
    public float getSensitivity() {
        // Reads the key that setSensitivity writes, and returns 0.45 until a value has been saved.
        return PreferenceStore.getInstance().getFloat("CHROMAKEY_SENSITIVITY_2", 0.45f);
    }

    @Override
    public void setImageOrientation(CameraOrientation orientation) {
        this.imageOrientation = orientation;
    }

    @Override
    public void setEnabled(boolean value) {
        chromaKeyEnabled = value;
    }

    @Override
    public CameraOrientation getImageOrientation() {
        return imageOrientation;
    }

    @Override
    public void setKeyColor(int value) {
        // The color is saved first and then applied, so both the running filter and any controller
        // built later use the new color.
        PreferenceStore.getInstance().putInt("CHROMAKEY_CHROMACOLOR_2", value);
        chromaKeyer.setKeyColor(value);
    }

    @Override
    public void setBackground(Bitmap image) {
        // A null image is ignored. The in-memory backdrop is replaced only after the JPEG write
        // returns, so a failed save keeps the previous backdrop and shows the error.
        if (image != null) {
            try {
                File storePath = new File(storage.getDirectory(), "backdrop.jpg");
                FileManager.getInstance().saveBitmapAsJpeg(image, DeviceInfo.getRecommendedResolution(), 1.0d, 0.0f, storePath.getPath());
                backdrop = image;
            } catch (Exception e) {
                AppUtils.showError(context, e, "CACameraControllerExtended", 74);
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return chromaKeyEnabled;
    }

    @Override
    public void setSensitivity(float value) {
        PreferenceStore.getInstance().putFloat("CHROMAKEY_SENSITIVITY_2", value);
        chromaKeyer.threshold = value;
    }

    @Override
    public int getKeyColor() {
        return PreferenceStore.getInstance().getInt("CHROMAKEY_CHROMACOLOR_2", 0xFF00FF00);
    }

    @Override
    public void release() {
        // Dropping the cached backdrop makes the next getBackdrop reload it.
        backdrop = null;
        chromaKeyEnabled = false;

        super.release();
    }

    /**
     * Resolves the backdrop lazily in three steps. It uses the cached bitmap first, then
     * backdrop.jpg from the project when storage is set, then the bundled background asset if the
     * project gave none.
     */
    public Bitmap getBackdrop() {
        if (backdrop == null) {
            if (storage != null) {
                backdrop = storage.loadImage("backdrop.jpg", DeviceInfo.getRecommendedResolution());
            }
            if (backdrop == null) {
                backdrop = FileManager.getInstance().loadAssetBitmap(String.format(Locale.US, "background_%d.jpg", 45), DeviceInfo.getRecommendedResolution());
            }
        }
        return backdrop;
    }

    public void setStorage(Project value) {
        storage = value;
    }

    /**
     * With keying off, the input comes back unchanged, even when withBackground is true. Otherwise
     * the frame goes through a PixelMap and the filter, and is either returned keyed or drawn over
     * the backdrop.
     */
    protected Bitmap applyChromaKey(Bitmap image, boolean withBackground) {
        if (!isEnabled()) {
            return image;
        }
        if (image == null) {
            return null;
        }
        PixelMap mapImage = new PixelMap(image, true);
        chromaKeyer.apply(mapImage);
        Bitmap processed = mapImage.toBitmap();

        if (withBackground) {
            Bitmap result = Bitmap.createBitmap(processed.getWidth(), processed.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            if (backdrop == null) {
                backdrop = getBackdrop();
            }
            SizeD backdropSize = new SizeD(backdrop.getWidth(), backdrop.getHeight());
            // When the backdrop's size differs from captureSize, it is reloaded and cut to
            // captureSize. That copy replaces the cache, so later frames of the same size skip
            // this step.
            if (!captureSize.equalsSize(backdropSize)) {
                DebugLog.logDebug("Chrome image size doesn't match movie size. Going to scaling and crop it.");
                backdrop = getBackdrop();
                backdrop = FileManager.extractThumbnail(backdrop, (int) captureSize.getWidth(), (int) captureSize.getHeight());
            }
            // The backdrop is stretched to the keyed frame's size, and the keyed frame is then
            // drawn on top at the origin.
            canvas.drawBitmap(backdrop,
                    new Rect(0, 0, backdrop.getWidth(), backdrop.getHeight()),
                    new Rect(0, 0, processed.getWidth(), processed.getHeight()),
                    null);
            canvas.drawBitmap(processed, 0, 0, null);
            return result;
        }
        return processed;
    }

    /**
     * Only Down (both axes, a 180-degree turn), UpMirrored (x axis) and DownMirrored (y axis)
     * build a new bitmap; every other orientation returns the same instance. With scale(-1, 1), a
     * pixel at x maps to -x, and createBitmap shifts the result back so the copy keeps the
     * source's size.
     */
    public Bitmap applyOrientation(Bitmap image) {
        Matrix flipMatrix = new Matrix();

        switch (getImageOrientation()) {
            case CAImageOrientationDown:
                flipMatrix.setScale(-1, -1);
                break;
            case CAImageOrientationUpMirrored:
                flipMatrix.setScale(-1, 1);
                break;
            case CAImageOrientationDownMirrored:
                flipMatrix.setScale(1, -1);
                break;
            default:
                return image;
        }
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), flipMatrix, true);
    }
}
