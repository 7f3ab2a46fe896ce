/*
 * Loads, filters and renders the stored images of project frames in the variants named by
 * ImageProducerType. getImage maps a frame to its file name and loads it through the project,
 * scaled or full size. It falls back to drawable resources when the frame is null, when a capture
 * thumbnail is requested, when the frame list is missing, or when the image can't be loaded. It
 * passes frame and preview images through the current pixel filter. renderAllTypes goes the other
 * way, saving one input bitmap through the project as frame, thumbnail and preview files at sizes
 * and values chosen per type. Resource bitmaps can be kept in a synchronized map when caching is
 * enabled.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import app.project.Frame;
import app.project.FrameList;
import app.project.Project;

import app.core.ScreenSizes;
import app.core.DeviceInfo;
import app.core.DebugLog;
import app.core.FileManager;
import app.core.SizeD;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.welvilin.stopmotionstudio.R;

import java.util.HashMap;

import filters.PixelMap;
import filters.FilterFactory;
import filters.PixelFilter;

public class ImageProducer {

    /**
     * Id of the filter held in filter. It starts at 0 with no filter object, so setFilter(0)
     * creates none.
     */
    private int filterId = 0;
    private boolean useCache = false;
    private PixelFilter filter;
    /**
     * Resource bitmaps keyed by resource id and size. The map is used only when useCache is set
     * and is guarded by its own monitor.
     */
    private final HashMap cache = new HashMap();

    private Bitmap applyCurrentFilter(Bitmap original) {
        return applyFilter(original, filterId);
    }

    /**
     * Switches filters when the requested id differs, then wraps the bitmap in a PixelMap, applies
     * the filter and returns that map's bitmap. With no filter the input is returned unchanged.
     */
    private Bitmap applyFilter(Bitmap original, int filterId) {
        // Check if filter must be changed.
        if (filterId != this.filterId)
        {
            this.setFilter(filterId);
        }

        // Perform filter.
        if (this.filter != null)
        {
            PixelMap filterBitmap = new PixelMap(original);
            this.filter.apply(filterBitmap);

            original = filterBitmap.toBitmap();
        }

        return original;
    }

    /**
     * Frame and Original share the frame- file, so Original is the same stored image without the
     * filter. Unknown types give null.
     */
    private String formatFileName(String frameName, ImageProducerType type) {
        switch (type) {
            case ImageProducerTypeFrame:
            case ImageProducerTypeOriginal:
                return String.format("frame-%s.jpg", frameName);
            case ImageProducerTypePreview:
                return String.format("preview-%s.jpg", frameName);
            case ImageProducerTypeThumb:
                return String.format("thumb-%s.jpg", frameName);
            default:
                return null;
        }
    }

    /**
     * Without caching, the resource is loaded on every call. With caching, the key joins the
     * resource id and the integer size, for example "42|272x153", or "42|-" when there is no size.
     * A recycled bitmap is reloaded, and a failed load isn't stored, so the next call tries again.
     */
    private Bitmap loadResource(int resourceId, SizeD size) {
            if (!this.useCache) {
                Bitmap frame = FileManager.getInstance().loadResourceBitmap(resourceId, size);
                return frame;
            }
            else
            {
                // check memory cache
                String key = Integer.toString(resourceId) + "|" + ((size == null) ? "-" : (Integer.toString((int)size.getWidth()) + "x" + Integer.toString((int)size.getHeight())));

                Bitmap frame;
                synchronized (this.cache) {
                    frame = (Bitmap)this.cache.get(key);

                    boolean doLoad = false;
                    if (frame == null) {
                        doLoad = true;
                    }
                    else
                    {
                        if (frame.isRecycled())
                        {
                            doLoad = true;
                        }
                    }

                    if (doLoad)
                    {
                        frame = FileManager.getInstance().loadResourceBitmap(resourceId, size);
                        if (frame != null)
                        {
                        this.cache.put(key, frame);
                    }
                }

            }
            return frame;
        }
    }

    /**
     * Divides both sides by the larger of the two ratios, so the result fits inside rect with its
     * aspect kept. Example: 800×600 into 400×100 gives ratios 2 and 6; dividing by 6 yields
     * 133×100.
     */
    public static Bitmap scaleToFit(Bitmap img, SizeD rect)
    {
        float widthRatio = img.getWidth() / (float)rect.getWidth();
        float heightRatio = img.getHeight() / (float)rect.getHeight();

        int scaleWidth = 0;
        int scaleHeight = 0;

        if (widthRatio > heightRatio)
        {
            scaleWidth = (int)(img.getWidth() / widthRatio);
            scaleHeight = (int)(img.getHeight() / widthRatio);
        }
        else
        {
            scaleWidth = (int)(img.getWidth() / heightRatio);
            scaleHeight = (int)(img.getHeight() / heightRatio);
        }

        return Bitmap.createScaledBitmap(img, scaleWidth, scaleHeight, true);
    }

    /**
     * Does the same fit as scaleToFit, then draws the scaled image centered on a new bitmap of the
     * full rect size. The margins keep the new bitmap's initial pixels. Example: 800×600 into
     * 400×100 scales to 133×100 at left 200 − 66 = 134, top 0.
     */
    public static Bitmap letterboxBitmap(Bitmap img, SizeD rect) {
        float widthRatio = img.getWidth() / (float)rect.getWidth();
        float heightRatio = img.getHeight() / (float)rect.getHeight();

        int scaleWidth = 0;
        int scaleHeight = 0;

        if (widthRatio > heightRatio ) {
            // Scale by width
            scaleWidth = (int)(img.getWidth() / widthRatio);
            scaleHeight = (int)(img.getHeight() / widthRatio);
        }
        else {
            // Scale by height
            scaleWidth = (int)(img.getWidth() / heightRatio);
            scaleHeight = (int)(img.getHeight() / heightRatio);
        }
        int left = (int)(rect.getWidth() / 2.0 - scaleWidth / 2);
        int top = (int)(rect.getHeight() / 2.0 - scaleHeight / 2);

        Rect targetRect = new Rect(left, top, left + scaleWidth, top + scaleHeight);
        Bitmap outputBitmap = Bitmap.createBitmap((int)rect.getWidth(), (int)rect.getHeight(), img.getConfig());
        Canvas canvas = new Canvas(outputBitmap);

        canvas.drawBitmap(img, null, targetRect, null);

        return outputBitmap;
    }

    /**
     * Picks an output size and a value per type and saves through project.saveImage under the
     * type's file name. For Frame, the value follows the resolution setting. The size is UHD when
     * UHD is requested and supported and the input isn't smaller in both sides, SD when full HD is
     * unsupported, and HD otherwise. Preview and Thumb use fixed sizes, and other types save
     * nothing.
     */
    private void renderImage(Bitmap inputImage, float brightnessNormal, Frame frame, ImageProducerType type)
    {
        SizeD outputSize = null;
        double value = 1.0;
        String filePath = this.buildFileName(frame, type);

        switch (type) {
            case ImageProducerTypeFrame:
                ScreenSizes.VideoResolutionType res = this.project.getVideoResolution();
                switch (res) {
                    case SD:
                        value = 0.5;
                        break;
                    case HD:
                        value = 0.7;
                        break;
                    case UHDTV:
                        value = 1;
                        break;
                }
                outputSize = ScreenSizes.hdSize();
                if (res == ScreenSizes.VideoResolutionType.UHDTV)
                {
                    if (DeviceInfo.supportsUhd()) {
                        outputSize = ScreenSizes.uhdSize();
                    }
                    // Compares against whichever size was just chosen. An input smaller than it in
                    // both dimensions drops back to HD.
                    if ((inputImage.getWidth() < outputSize.getWidth()) && (inputImage.getHeight() < outputSize.getHeight()))
                    {
                        outputSize = ScreenSizes.hdSize();
                    }
                }
                else
                {
                    if (DeviceInfo.isFullHdSupported()) {
                        outputSize = ScreenSizes.hdSize();
                    }
                    else {
                        outputSize = ScreenSizes.sdSize();
                    }
                }
                break;
            case ImageProducerTypePreview:
                outputSize = new SizeD(796, 448);
                value = 0.5;
                break;
            case ImageProducerTypeThumb:
                outputSize = new SizeD(272, 153);
                value = 0.75;
                break;
            default:
                return;
        }

        this.project.saveImage(inputImage, outputSize, value, brightnessNormal, filePath);
    }

    String buildFileName(Frame frame, ImageProducerType type) {
        String frameName = frame.getIdentifier();

        return this.formatFileName(frameName, type);
    }

    public Bitmap getImage(Frame frame, ImageProducerType type, SizeD size) {
        if (frame == null)
        {
            return this.loadResource(R.drawable.icon_clap, size);
        }

        // A capture frame has no image of its own. Thumbnails get a placeholder resource, other
        // types show the last frame in the list, and an empty list gives null.
        if (frame.getFrameType() == Frame.FrameType.FrameTypeCapture)
        {
            if(type == ImageProducerType.ImageProducerTypeThumb){
                return this.loadResource(R.drawable.projectlist_capture_currentframe_image, size);
            }

            FrameList framelist = this.project.getFrameList();
            if (framelist == null) {
                DebugLog.log("Error: framelist should not be null.");
                return this.loadResource(R.drawable.icon_clap_gray, size);
            }

            int count = framelist.count();
            if (count <= 0)
            {
                return null;
            }
            frame = framelist.getFrame(count - 1);
        }

        String filePath = this.buildFileName(frame, type);
        Bitmap image = null;
        try {
            // Loads scaled only when a size is given and isPositive holds, otherwise at full size.
            // Any exception while loading counts as a missing image.
            if ((size != null) && size.isPositive()) {
                image = project.loadScaledImage(filePath, size);
            }
            else {
                image = project.loadImage(filePath);
            }
        }
        catch (Exception e){
            // Image not found.
            image = null;
        }

        // A missing image falls back to a different placeholder resource for thumbnails than for
        // the other types.
        if (image == null)
        {
            if(type == ImageProducerType.ImageProducerTypeThumb){
                return this.loadResource(R.drawable.icon_clap, size);
            }
            return this.loadResource(R.drawable.icon_clap_gray, size);
        }

        if ((type == ImageProducerType.ImageProducerTypeOriginal) ||
                (type == ImageProducerType.ImageProducerTypeThumb))
        {
            return image;
        }

        return applyCurrentFilter(image);
    }


    public Bitmap getThumbnail(Frame frame){
        return getImage(frame, ImageProducer.ImageProducerType.ImageProducerTypeThumb, null);
    }

    public void setFilter(int filterId){
        // Creates a filter only when the id changes, so repeated calls with the same id keep the
        // same filter object.
        if (filterId != this.filterId)
        {
            this.filter = FilterFactory.create(filterId);
        }
        this.filterId = filterId;
    }

    protected Project project;

    public ImageProducer(Project project){
        this.project = project;
    }

    // ==========================================================
    // ImageProducerType
    //
    public enum ImageProducerType {
        ImageProducerTypeFrame,
        ImageProducerTypePreview,
        ImageProducerTypeThumb,
        ImageProducerTypeOriginal
    }

    /**
     * Turns on the map used by loadResource. Project images loaded in getImage are not cached.
     */
    public void setCacheEnabled(boolean enabled) {
        this.useCache = enabled;
    }

    /**
     * Writes the frame, thumb and preview files for a frame from one bitmap, in that order.
     * Original reads the frame file, so it needs no save of its own.
     */
    public void renderAllTypes(Bitmap image, float brightnessNormal, Frame frame)
    {
        this.renderImage(image, brightnessNormal, frame, ImageProducerType.ImageProducerTypeFrame);
        this.renderImage(image, brightnessNormal, frame, ImageProducerType.ImageProducerTypeThumb);
        this.renderImage(image, brightnessNormal, frame, ImageProducerType.ImageProducerTypePreview);
    }


}
