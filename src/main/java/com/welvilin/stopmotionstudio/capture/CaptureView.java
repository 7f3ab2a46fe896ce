/*
 * Adds an on-screen preview to the chroma-key controller and hands finished frames to the capture
 * listener. attachPreview stacks three ImageViews in the container: a backdrop shown only while
 * keying is on, the keyed live preview, and an overlay that is hidden once the first frame is
 * shown. publishFrame keys live frames off the main thread and posts them to the UI. deliverResult
 * keys a captured image over the backdrop, flips it, and may write it to the capture cache for raw
 * capture. attachPreview must run before the orientation, key color, sensitivity and background
 * setters, which use the views and meter filter it creates; release clears those views.
 */
package com.welvilin.stopmotionstudio.capture;

import app.core.DebugLog;
import app.core.PreferenceStore;
import app.core.PointD;
import app.core.CodedException;
import app.core.FileManager;
import app.core.Localizer;
import app.camera.ImageFormat;
import app.chromakey.ChromaKeyFilter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvilin.stopmotionstudio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;

public abstract class CaptureView extends BaseCaptureController {

    private ImageView backdropView;
    private ImageView mirroredPreview;
    protected ImageView overlayView;

    /**
     * A second filter, created in attachPreview and kept in step with key color and sensitivity by
     * the overriding setters.
     */
    private ChromaKeyFilter meterChromaKeyer;

    public CaptureView(CaptureSourceInfo source) {
        super(source);
    }

    private void initChromaKeyer() {
        meterChromaKeyer = new ChromaKeyFilter();
        meterChromaKeyer.setKeyColor(getKeyColor());
        meterChromaKeyer.threshold = getSensitivity();
    }

    /**
     * The format comes from a stored ordinal; values outside ImageFormat fall back to JPEG. The
     * file is always temp.jpg or temp.png in capturecache, so each call overwrites the previous
     * one.
     */
    private File encodeImageFile(Bitmap image) throws Exception {
        File resultFile = null;
        File captureCacheDir = FileManager.getInstance().getCacheSubdirectory("capturecache");
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        int formatCode = preferenceStore.getInt("defaultImageFormat", ImageFormat.JPEG.getCode());
        ImageFormat format;
        // The stored value is an index into ImageFormat.values(). For example, -1, or any value at
        // or past the number of formats, falls back to JPEG.
        if (formatCode >= 0 && formatCode < ImageFormat.values().length) {
            format = ImageFormat.values()[formatCode];
        } else {
            format = ImageFormat.JPEG;
        }

        // Save entire image.
        switch (format) {
            case JPEG:
                String fileName = String.format(Locale.US, "%s.jpg", "temp");
                resultFile = new File(captureCacheDir, fileName);
                FileOutputStream imageOutputStream = new FileOutputStream(resultFile);
                // JPEG is written at quality 75. The PNG branch passes 100, which Android ignores
                // because PNG is lossless.
                image.compress(Bitmap.CompressFormat.JPEG, 75, imageOutputStream);
                imageOutputStream.flush();
                imageOutputStream.close();
                break;

            case PNG:
                fileName = String.format(Locale.US, "%s.png", "temp");
                resultFile = new File(captureCacheDir, fileName);
                imageOutputStream = new FileOutputStream(resultFile);
                image.compress(Bitmap.CompressFormat.PNG, 100, imageOutputStream);
                imageOutputStream.flush();
                imageOutputStream.close();
                break;

            default:
                throw new Exception("Unknown image format or format not supported.");
        }
        return resultFile;
    }

    protected void publishFrame(Bitmap bitmap) {
        // Frames must come from a background thread. A call on the main thread is logged and the
        // frame is dropped before any keying work.
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
        if (isMainThread) {
            DebugLog.logDebug("Warning: This is the main tread. Use background thread!");
            return;
        }

        // The frame is keyed without the backdrop because the preview view sits above
        // backdropView, which setEnabled shows while keying is on.
        Bitmap preprocessedBitmap = applyChromaKey(bitmap, false);

        if (context == null) {
            return;
        }
        final Bitmap finalPreprocessedBitmap = preprocessedBitmap;
        ((Activity) context).runOnUiThread(() -> {
            if (finalPreprocessedBitmap != null && mirroredPreview != null) {
                mirroredPreview.setImageBitmap(finalPreprocessedBitmap);
                mirroredPreview.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void attachPreview(FrameLayout container) {

        DebugLog.logDebugFormat("Init capture device. %d-%d", container.getWidth(), container.getHeight());

        // Backdrop
        backdropView = new ImageView(context);
        // Views are added bottom to top, so the backdrop is drawn under the preview and the
        // overlay above both. The backdrop starts hidden until setEnabled(true) is called.
        container.addView(backdropView);
        backdropView.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams backdropLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        backdropView.setLayoutParams(backdropLayoutParams);
        backdropView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdropView.setImageBitmap(getBackdrop());
        backdropView.setVisibility(View.INVISIBLE);

        // Image view.
        mirroredPreview = new ImageView(context);
        container.addView(mirroredPreview);
        mirroredPreview.setLayoutParams(backdropLayoutParams);
        mirroredPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mirroredPreview.setVisibility(View.INVISIBLE);

        // Overlay
        overlayView = new ImageView(context);
        container.addView(overlayView);
        FrameLayout.LayoutParams overlayLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        overlayView.setLayoutParams(overlayLayoutParams);
        overlayView.setImageResource(R.drawable.overlay);

        initChromaKeyer();

        super.attachPreview(container);
    }

    @Override
    public void setImageOrientation(CameraController.CameraOrientation orientation) {

        super.setImageOrientation(orientation);

        // Mirrors the live preview with view scaling that matches the flips applyOrientation makes
        // on captured images, so the preview and the result agree. Left, Right and their mirrored
        // forms reset the scaling.
        switch (orientation) {
            case CAImageOrientationDown:
                mirroredPreview.setScaleX(-1.0f);
                mirroredPreview.setScaleY(-1.0f);
                break;
            case CAImageOrientationUpMirrored:
                mirroredPreview.setScaleX(-1.0f);
                mirroredPreview.setScaleY(1.0f);
                break;
            case CAImageOrientationDownMirrored:
                mirroredPreview.setScaleX(1.0f);
                mirroredPreview.setScaleY(-1.0f);
                break;
            default:
                mirroredPreview.setScaleX(1.0f);
                mirroredPreview.setScaleY(1.0f);
                break;
        }
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);

        if (backdropView != null) {
            backdropView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void setKeyColor(int value) {
        super.setKeyColor(value);
        meterChromaKeyer.setKeyColor(value);
    }

    @Override
    public void setBackground(Bitmap image) {
        super.setBackground(image);
        backdropView.setImageBitmap(image);
    }

    @Override
    public void setSensitivity(float value) {
        super.setSensitivity(value);
        meterChromaKeyer.threshold = value;
    }

    @Override
    public void release() {
        backdropView = null;
        mirroredPreview = null;
        overlayView = null;

        super.release();
    }

    ////////////////////////////////////////////////////////// Callback function

    protected void deliverResult(Bitmap image, HashMap info) {
        // A null image is reported to the listener with all three arguments null, and nothing else
        // is done.
        if (image == null) {
            if (listener != null) {
                listener.onImageCaptured(null, null, null);
            }
            return;
        }

        if (rawImageCapture) {
            // When rawImageCapture is set, info must carry "rawFileURL"; a frame without one is encoded to
            // the capture cache.
            if (info == null || !info.containsKey("rawFileURL")) {
                File rawFileURL = null;
                try {
                    rawFileURL = encodeImageFile(image);
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
                if (rawFileURL != null) {
                    // A new map replaces info, so any other entries in an info map that lacked
                    // rawFileURL are not passed on.
                    info = new HashMap<String, String>();
                    info.put("rawFileURL", rawFileURL.getAbsolutePath());
                } else {
                    DebugLog.logDebug("No RAW image from camera.");
                    String message = Localizer.localize("No RAW image data found. Camera may not support RAW image capture. " +
                            "Please disable 4K+ quality in project settings or change image format in application settings.");
                    CodedException error = new CodedException(message, "capture", 173);
                    if (listener != null) {
                        listener.onImageCaptured(null, null, error);
                    }
                }
            } else {
                DebugLog.logDebug("We did get a RAW image from camera.");
            }
        }
        // Keying with the backdrop comes before orientation, so the backdrop is flipped together
        // with the subject.
        Bitmap preprocessedBitmap = applyChromaKey(image, true);
        preprocessedBitmap = applyOrientation(preprocessedBitmap);
        if (listener != null) {
            listener.onImageCaptured(preprocessedBitmap, info, null);
        }
    }

    /**
     * Converts a point given as fractions of the preview size through the preview's view matrix,
     * which holds the scale set by setImageOrientation. For example, with UpMirrored, a width of
     * 200 and the default center pivot, x 0.25 becomes 50, is mirrored about 100 to 150, and
     * returns as 0.75. The preview must be laid out, since its width and height divide the result.
     */
    protected PointD mapPoint(PointD point) {
        float[] values = new float[2];
        values[0] = ((float) point.getX()) * mirroredPreview.getWidth();
        values[1] = ((float) point.getY()) * mirroredPreview.getHeight();
        mirroredPreview.getMatrix().mapPoints(values);
        return new PointD(values[0] / mirroredPreview.getWidth(), values[1] / mirroredPreview.getHeight());
    }
}
