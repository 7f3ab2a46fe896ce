/*
 * A project is built in two steps: construct it with a folder path or null, then call create or
 * load. create makes a new folder with preference defaults, one capture frame and a first save.
 * load reads project.plist into the fields and refills the frame list. Setters change only memory;
 * save writes every setting and the frame list back and marks the project store dirty. All file
 * helpers resolve names inside the folder, and many getters are aliases of a single field.
 */
package app.project;

import app.core.CodedException;
import app.core.FileManager;
import app.core.Localizer;
import app.core.PreferenceStore;
import app.core.ScreenSizes.VideoResolutionType;
import app.core.SizeD;

import data.DataArray;
import data.DataFloat;
import data.PropertyMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.dd.plist.NSDate;

import com.welvilin.stopmotionstudio.frameeditor.ImageProducer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A stop-motion project: a folder "<name>.stopmotion" holding the property list project.plist
 * (settings and frame list) and every file of its frames, named by frame id.
 */
public class Project {

    /**
     * Written as VERSION; isFromNewerVersion compares a stored VERSION with it.
     */
    public static final int FORMAT_VERSION = 1;
    public static final String PROJECT_FILE = "project.plist";
    public static final String FOLDER_EXTENSION = ".stopmotion";

    /**
     * Null until the constructor argument or create sets it; renameTo replaces it only after a
     * successful move.
     */
    private String location;
    private Date createdDate;
    private Date modifiedDate;
    /**
     * These field defaults match the fallbacks that load uses for missing keys.
     */
    private int frameRate = 12;
    /**
     * Stored by its numeric value through getValue and read back with fromValue.
     */
    private VideoResolutionType resolution = VideoResolutionType.HD;
    private int effect;
    private int fadeInIndex;
    private int fadeOutIndex;
    private String foregroundPath;
    /**
     * "Default" means no mask; see isMaskEnabled.
     */
    private String maskName = "Default";
    private double maskAspectRatio = 16.0 / 9.0;
    /**
     * Null until create or load runs; save reads it, so one of them must come first.
     */
    private FrameList frameList;

    /**
     * @param location the project folder; null for a project not yet created.
     */
    public Project(String location) {
        this.location = location;
    }

    // MARK: - Library

    /** A unique folder path "<projects>/<safe name>.stopmotion"; null name = the default name. */
    public static String generateFolderPath(String name) {
        if (name == null) {
            // The default name comes from the preferences, or else a localized title.
            name = PreferenceStore.getInstance().getString("defaultProjectName", Localizer.localize("My Stop Motion Movie"));
        }
        String projectsPath = ProjectStore.getInstance().getProjectsPath();
        String safeName = FileManager.getInstance().makeSafeName(name);
        // The candidate path is handed to getUniqueFileName, and only the file name it returns is
        // kept, joined back to the projects folder.
        String fileName = FileManager.getInstance().getUniqueFileName(new File(projectsPath, safeName + FOLDER_EXTENSION).getPath());
        return new File(projectsPath, fileName).getPath();
    }

    public static String createCopyName(String name) {
        // Returns a full folder path built like generateFolderPath, not a bare name.
        return generateFolderPath(name);
    }

    /** True when the project file in folder was written by a newer format than this app reads. */
    public static boolean isFromNewerVersion(File folder) throws CodedException {
        PropertyMap properties = FileManager.getInstance().loadDictionaryFile(new File(folder, PROJECT_FILE));
        // A missing project file or VERSION key counts as not newer; a stored VERSION of 2 gives
        // true.
        return properties != null && properties.containsKey("VERSION")
                && ((DataFloat) properties.get("VERSION")).intValue() > FORMAT_VERSION;
    }

    /** Creates the folder with the default settings and a frame list holding the capture frame. */
    public void create() throws Exception {
        if (location == null) {
            location = generateFolderPath(null);
        }
        new File(location).mkdirs();
        createdDate = new Date();
        PreferenceStore preferences = PreferenceStore.getInstance();
        // Each setting comes from the default-project preferences, falling back to the same values
        // as the fields.
        resolution = VideoResolutionType.fromValue(preferences.getInt("defaultProjectQuality", VideoResolutionType.HD.getValue()));
        frameRate = preferences.getInt("defaultProjectFrameRate", 12);
        maskName = preferences.getString("defaultProjectAspectRatioName", "Default");
        maskAspectRatio = preferences.getFloat("defaultProjectAspectRatioValue", (float) (16.0 / 9.0));
        frameList = new FrameList();
        Frame captureFrame = new Frame(Frame.FrameType.FrameTypeCapture);
        // The capture frame is the only frame and is current, so the first save writes
        // CURRENT_FRAME 0.
        frameList.insert(0, captureFrame);
        frameList.setCurrentFrame(captureFrame);
        // Saving at once gives the new folder its project file, so load and isFromNewerVersion can
        // read it.
        save();
    }

    /** (Re)reads the project file. */
    public void load() throws Exception {
        PropertyMap properties = FileManager.getInstance().loadDictionaryFile(getFile(PROJECT_FILE));
        // Without a project file the folder holds no project: 0x184 is the importers' "unknown format".
        if (properties == null) {
            throw new CodedException(Localizer.localize("The project file is missing."), "CAProject", 0x184);
        }
        // CREATED, MODIFIED and FRAMES have no fallback and must be in the file; every other key
        // is optional.
        createdDate = ((NSDate) properties.get("CREATED")).getDate();
        modifiedDate = ((NSDate) properties.get("MODIFIED")).getDate();
        frameRate = intValue(properties, "FPS", 12);
        resolution = VideoResolutionType.fromValue(intValue(properties, "RESOLUTION", VideoResolutionType.HD.getValue()));
        effect = intValue(properties, "EFFECT", 0);
        fadeInIndex = intValue(properties, "FADE_IN", 0);
        fadeOutIndex = intValue(properties, "FADE_OUT", 0);
        foregroundPath = properties.containsKey("FOREGROUND") ? properties.get("FOREGROUND").toString() : null;
        maskName = properties.containsKey("MASK_NAME") ? properties.get("MASK_NAME").toString() : "Default";
        maskAspectRatio = properties.containsKey("MASK_RATIO") ? ((DataFloat) properties.get("MASK_RATIO")).doubleValue() : 16.0 / 9.0;
        // a reload refills the list that the open screens hold
        FrameList frames = frameList != null ? frameList : new FrameList();
        // Clearing before the refill drops the frames of an earlier load.
        frames.getFrames().clear();
        DataArray items = (DataArray) properties.get("FRAMES");
        for (int i = 0; i < items.count(); i++) {
            // Each entry goes in at its own index, so the file's order is kept.
            frames.insert(i, new Frame((PropertyMap) items.objectAtIndex(i)));
        }
        // The fallback index is computed after the refill. An out-of-range index yields null, and
        // the capture frame becomes current. That covers CURRENT_FRAME 7 in a three-frame list, or
        // the -1 that save writes for a missing current frame.
        Frame current = frames.getFrame(intValue(properties, "CURRENT_FRAME", frames.getLiveIndex()));
        frames.setCurrentFrame(current != null ? current : frames.getFrame(frames.getLiveIndex()));
        frameList = frames;
    }

    private static int intValue(PropertyMap properties, String key, int defaultValue) {
        // Numbers come back from the property list as DataFloat and are cut to int.
        return properties.containsKey(key) ? ((DataFloat) properties.get(key)).intValue() : defaultValue;
    }

    /** Writes the project file (atomically, through FileManager.saveDictionary). */
    public void save() throws Exception {
        // MODIFIED is the time of this save, and the same value is kept for getModifiedDate.
        modifiedDate = new Date();
        PropertyMap properties = new PropertyMap();
        properties.put("VERSION", FORMAT_VERSION);
        properties.put("CREATED", createdDate);
        properties.put("MODIFIED", modifiedDate);
        properties.put("FPS", frameRate);
        properties.put("RESOLUTION", resolution.getValue());
        properties.put("EFFECT", effect);
        properties.put("FADE_IN", fadeInIndex);
        properties.put("FADE_OUT", fadeOutIndex);
        if (foregroundPath != null) {
            properties.put("FOREGROUND", foregroundPath);
        }
        properties.put("MASK_NAME", maskName);
        properties.put("MASK_RATIO", maskAspectRatio);
        // Stored as an index; -1 when the current frame is not in the list.
        properties.put("CURRENT_FRAME", frameList.getCurrentIndex());
        DataArray frames = new DataArray(frameList.count());
        for (int i = 0; i < frameList.count(); i++) {
            // Frames are written in list order, the capture frame included.
            frames.setValue(i, frameList.getFrame(i).toProperties());
        }
        properties.put("FRAMES", frames);
        FileManager.getInstance().saveDictionary(properties, getFile(PROJECT_FILE).getPath());
        // Every save and every successful rename mark the project store dirty.
        ProjectStore.getInstance().setDirty();
    }

    public void close() {
    }

    public void release() {
    }

    /** Renames the folder to "<newName>.stopmotion"; false when that folder exists. */
    public boolean renameTo(String newName) throws Exception {
        File folder = new File(location);
        File target = new File(folder.getParentFile(), newName + FOLDER_EXTENSION);
        // An existing target leaves everything unchanged and returns false; a failed move throws
        // and also leaves location as it was.
        if (target.exists()) {
            return false;
        }
        if (!folder.renameTo(target)) {
            throw new IOException("Cannot rename " + folder.getName());
        }
        location = target.getPath();
        ProjectStore.getInstance().setDirty();
        return true;
    }

    // MARK: - Identity

    public String getLocation() {
        return location;
    }

    /**
     * All these names return the project folder itself; every file lives directly inside it.
     */
    public String getProjectDir() { return location; }
    public String getFolderPath() { return location; }
    public String getPath() { return location; }
    public String getDirectory() { return location; }
    public String getImageCache() { return location; }
    public String getRecordingsPath() { return location; }

    public String getName() {
        if (location == null) {
            return null;
        }
        String name = new File(location).getName();
        // The extension is cut off, so a folder Holiday.stopmotion gives Holiday; a folder without
        // it keeps its full name.
        return name.endsWith(FOLDER_EXTENSION) ? name.substring(0, name.length() - FOLDER_EXTENSION.length()) : name;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public long getRequiredSpace() {
        // Total size of the folder as FileManager.getDirectorySize measures it.
        return FileManager.getDirectorySize(new File(location));
    }

    // MARK: - Frames

    public FrameList getFrameList() {
        return frameList;
    }

    public FrameList getFrames() { return frameList; }
    public FrameList getSequence() { return frameList; }
    public FrameList getTimeline() { return frameList; }
    public FrameList getFrameSequence() { return frameList; }

    public int getFrameCount() {
        // Counts the capture frame too; it is 0 only before create or load.
        return frameList == null ? 0 : frameList.count();
    }

    // MARK: - Settings

    public int getFrameRate() {
        return frameRate;
    }

    public int getFps() { return frameRate; }
    public int getFramesPerSecond() { return frameRate; }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public VideoResolutionType getResolution() {
        return resolution;
    }

    public VideoResolutionType getQuality() { return resolution; }
    public VideoResolutionType getVideoResolution() { return resolution; }

    public void setResolution(VideoResolutionType resolution) {
        this.resolution = resolution;
    }

    public int getEffect() {
        return effect;
    }

    public void setEffect(int effect) {
        this.effect = effect;
    }

    public int getFadeInIndex() {
        return fadeInIndex;
    }

    public int getFadeInEffect() { return fadeInIndex; }
    public int getFadeInFrames() { return fadeInIndex; }

    public void setFadeInIndex(int fadeInIndex) {
        this.fadeInIndex = fadeInIndex;
    }

    public int getFadeOutIndex() {
        return fadeOutIndex;
    }

    public int getFadeOutEffect() { return fadeOutIndex; }
    public int getFadeOutFrames() { return fadeOutIndex; }

    public void setFadeOutIndex(int fadeOutIndex) {
        this.fadeOutIndex = fadeOutIndex;
    }

    /** Length of a fade in frames: one second of the movie. */
    public int getFadeLength() {
        // One second's worth of frames, e.g. 12 at 12 fps.
        return frameRate;
    }

    public String getForegroundPath() {
        return foregroundPath;
    }

    public String getForeground() { return foregroundPath; }

    public void setForegroundPath(String foregroundPath) {
        this.foregroundPath = foregroundPath;
    }

    public String getMaskName() {
        return maskName;
    }

    public String getAspectRatioName() { return maskName; }

    public void setMaskName(String maskName) {
        this.maskName = maskName;
    }

    public double getAspectRatio() {
        return maskAspectRatio;
    }

    public void setMaskAspectRatio(double maskAspectRatio) {
        this.maskAspectRatio = maskAspectRatio;
    }

    public boolean isMaskEnabled() {
        // A null name also counts as no mask.
        return maskName != null && !maskName.equals("Default");
    }

    // MARK: - Files

    public File getFile(String name) {
        // Names are taken relative to the folder; with a null location, File treats the name as
        // relative to the working directory.
        return new File(location, name);
    }

    public File getMediaFile(String name) { return getFile(name); }
    public File getSourceFile(String name) { return getFile(name); }
    public File resolveFile(String name) { return getFile(name); }

    /** The file of that name in the project, or null when there is none. */
    public File resolveMediaFile(String name) {
        File file = getFile(name);
        // Unlike getFile, this checks that the file exists.
        return file.exists() ? file : null;
    }

    /** Names of the files that belong to a frame (their names contain its id). */
    public List<String> getFilesForFrame(String frameName) {
        // Matching is by substring of the file name, so the frame-, preview-, thumb-, raw- and
        // canvas- files of the frame are all found.
        return new ArrayList<String>(FileManager.getInstance().listFilesContaining(new File(location), frameName));
    }

    public void removeFrameFile(String frameName) {
        // Deletes every file whose name contains the id; FrameList.removeFrames leaves files
        // alone, so deleting them is this separate step.
        FileManager.getInstance().deleteFilesContaining(new File(location), frameName);
    }

    public void removeAudio(String fileName) {
        FileManager.getInstance().deleteFile(getFile(fileName));
    }

    public void deleteMediaFile(String fileName) {
        FileManager.getInstance().deleteFile(getFile(fileName));
    }

    public void copyFile(File source, String name) throws IOException {
        FileManager.getInstance().copyFile(source, getFile(name));
    }

    public void addFile(File source, String name) throws IOException { copyFile(source, name); }
    public void importForegroundFile(File source, String name) throws IOException { copyFile(source, name); }

    public void importMediaFile(Context context, Uri uri, String name) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // The content resolver can return null for a uri; that becomes an IOException before
        // anything is written.
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        // The target file is created or truncated before copying starts.
        FileManager.getInstance().copyStream(in, new FileOutputStream(getFile(name)));
    }

    // MARK: - Images and documents

    public Bitmap loadImage(String name) {
        return FileManager.getInstance().loadBitmapFromPath(getFile(name).getPath());
    }

    public Bitmap getCachedBitmap(String name) { return loadImage(name); }
    public Bitmap loadMediaBitmap(String name) { return loadImage(name); }

    public Bitmap loadImage(String name, SizeD size) {
        return FileManager.getInstance().loadScaledBitmapFromPath(getFile(name).getPath(), size);
    }

    public Bitmap loadScaledImage(String name, SizeD size) { return loadImage(name, size); }
    public Bitmap getImage(String name, SizeD size) { return loadImage(name, size); }

    public void saveImage(Bitmap bitmap, SizeD size, double quality, float density, String name) {
        // Scaling, JPEG quality and density handling are left to FileManager.
        FileManager.getInstance().saveBitmapAsJpeg(bitmap, size, quality, density, getFile(name).getPath());
    }

    public void saveCachedBitmap(Bitmap bitmap, SizeD size, double quality, float density, String name) {
        saveImage(bitmap, size, quality, density, name);
    }

    /** The project's picture: its last frame (the clap icon when it has none). */
    public Bitmap getImage(ImageProducer.ImageProducerType type, SizeD size) {
        // The capture frame is resolved to the last picture frame, so [A, B, capture] gives B.
        // With no frame list or no picture, a null frame goes to ImageProducer.
        Frame frame = frameList == null ? null : frameList.resolveFrame(frameList.getFrame(frameList.getLiveIndex()));
        return new ImageProducer(this).getImage(frame, type, size);
    }

    public Bitmap renderImage(ImageProducer.ImageProducerType type, SizeD size) { return getImage(type, size); }

    /** A property-list document of the project; null when there is none. */
    public PropertyMap readFile(String name) throws CodedException {
        return FileManager.getInstance().loadDictionaryFile(getFile(name));
    }

    public PropertyMap readDocument(String name) throws CodedException { return readFile(name); }
    public PropertyMap loadCanvasData(String name) throws CodedException { return readFile(name); }

    public void saveDocument(PropertyMap document, String name) throws Exception {
        // Written through the same saveDictionary call as the project file.
        FileManager.getInstance().saveDictionary(document, getFile(name).getPath());
    }

    public void saveCanvasData(PropertyMap document, String name) throws Exception { saveDocument(document, name); }
    public void saveDrawing(PropertyMap document, String name) throws Exception { saveDocument(document, name); }
}
