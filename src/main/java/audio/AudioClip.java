/*
 * Holds one timeline clip's file reference, timing, volume, fades, pitch, layer and type, with two
 * sets of accessors over the same fields. Duration is loaded lazily: while the stored value is 0,
 * getDuration reads it from the media file at path through MediaMetadataRetriever, and
 * getLengthInFrames and toSampleCount both build on that value. toParams and the PropertyMap
 * constructor form a round trip, so any change to a key or to the enum order must be made on both
 * sides.
 */
package audio;

import app.core.DebugLog;

import data.DataFloat;
import data.PropertyMap;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * One clip on a timeline. toParams writes the fields under upper-case keys and the PropertyMap
 * constructor reads the same keys back.
 */
public class AudioClip {

    /**
     * TYPE is stored as the ordinal, so SoundEffect is 0, Recording 1, BackgroundMusic 2 and Video
     * 3. Reordering or inserting constants changes what previously saved maps load as.
     */
    public enum ClipType {
        SoundEffect,
        Recording,
        BackgroundMusic,
        Video
    }
    public Boolean enabled = false;
    private String name;
    private String file;
    private long duration;
    private String path;
    private int start = 0;
    private int stop = -1;
    private float volume = 1.0f;
    private int layer;
    private int fadeIn;
    private int fadeOut;
    private int effect;
    private ClipType type = ClipType.SoundEffect;
    private Uri uri;
    /**
     * Defaults to 0, which toParams treats as unset and omits; getSpeed returns this same field.
     */
    private float pitch;

    /**
     * The first argument becomes name and the second becomes file, and path is left null.
     * getDuration cannot read metadata until setPath or setSourcePath supplies a path, so a
     * duration of 0 stays 0 until then.
     */
    public AudioClip(String file, String path, long duration, ClipType type) {
        this.name = file;
        this.file = path;
        this.duration = duration;
        this.type = type;
    }

    /**
     * Does nothing without a path. A missing or empty duration tag sets 0, and an unparsable one
     * is logged and leaves the field as it was. Any failure from setDataSource lands in the outer
     * catch, and the retriever is released in every case.
     */
    private void loadDurationFromMetadata() {
        try {
            if (this.path != null) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(this.path);
                    String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (durationStr != null && !durationStr.isEmpty()) {
                        try {
                            this.duration = Long.parseLong(durationStr);
                        } catch (NumberFormatException e) {
                            DebugLog.logException(e);
                        }
                    } else
                        this.duration = 0;
                } finally {
                    retriever.release();
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    // MARK: names callers use for the same fields
    public String getTitle() { return name; }
    public void setTitle(String title) { this.name = title; }
    public String getFileName() { return file; }
    public void setFileName(String fileName) { this.file = fileName; }
    public String getSourcePath() { return path; }
    public void setSourcePath(String sourcePath) { this.path = sourcePath; }
    public int getStartTime() { return start; }
    public int getEndTime() { return stop; }
    public int getFadeInDuration() { return fadeIn; }
    public int getFadeOutDuration() { return fadeOut; }
    public float getSpeed() { return pitch; }
    public int getOffset() { return layer; }
    /**
     * Builds a fresh map through toParams on every call.
     */
    public PropertyMap getProperties() { return toParams(); }

    /** Frames the clip lasts at the given rate, rounded up; -1 when the duration is unknown. */
    public int getLengthInFrames(int framesPerSecond) {
        long duration = getDuration();
        // For example, 2500 ms at 30 fps gives 75000 / 1000.0 = 75 frames, while 1001 ms gives
        // 30.03, which is rounded up to 31. The product is a long, so large durations don't
        // overflow before the division.
        return duration <= 0 ? -1 : (int) Math.ceil(duration * framesPerSecond / 1000.0);
    }
    public void setPitch(float pitch) {
        this.pitch = pitch;
    }
    public void setLayer(int layer) {
        this.layer = layer;
    }
    public void setType(ClipType type) {
        this.type = type;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public int toSampleCount(int sampleRate)
    {
        // Milliseconds are scaled to samples in double, so the multiply cannot overflow int.
        // getDuration may read file metadata first.
        double dur_sec = getDuration();
        dur_sec = dur_sec * sampleRate/1000;
        // For example, 1500 ms at 44100 Hz gives 66150 samples. A duration of 0 or below still
        // yields 1, so the count is never empty.
        return Math.max((int) Math.ceil(dur_sec), 1);
    }

    /**
     * Only the fields written here survive a round trip: enabled, path, layer and uri are not
     * stored. FILE, DURATION, START, STOP, VOLUME and TYPE are always put. The optional keys are
     * left out at their defaults, which the reading constructor also assumes when a key is absent.
     */
    public PropertyMap toParams() {
        PropertyMap params = new PropertyMap();
        if (this.name != null)
            params.put("NAME", this.name);
        params.put("FILE", this.file);
        params.put("DURATION", this.duration);
        params.put("START", this.start);
        params.put("STOP", this.stop);
        params.put("VOLUME", this.volume);
        params.put("TYPE", this.type.ordinal());
        if (fadeIn > 0)
            params.put("FADE_IN", this.fadeIn);
        if (fadeOut > 0)
            params.put("FADE_OUT", this.fadeOut);
        if (effect != 0)
            params.put("EFFECT", this.effect);
        if (pitch != 0)
            params.put("PITCH", this.pitch);
        return params;
    }

    public int getStart() {
        return start;
    }

    public Uri getUri() {
        return uri;
    }

    public long getDuration() {
        // A stored 0 means unknown, so every call retries the metadata read until a nonzero value
        // is found or is set through setDuration.
        if (this.duration == 0) {
            this.loadDurationFromMetadata();
        }
        return duration;
    }

    public int getEffect() {
        return effect;
    }

    public int getStop() {
        return stop;
    }

    public int getFadeIn() {
        return fadeIn;
    }

    public int getFadeOut() {
        return fadeOut;
    }

    public String getFile() {
        return file;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public float getPitch() {
        return pitch;
    }

    public int getLayer() {
        return layer;
    }

    public ClipType getType() {
        return type;
    }

    public float getVolume() {
        return volume;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setEffect(int effect) {
        this.effect = effect;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }

    public void setFadeIn(int fadeIn) {
        this.fadeIn = fadeIn;
    }

    public void setFadeOut(int fadeOut) {
        this.fadeOut = fadeOut;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Missing keys keep the field defaults. Numeric keys must hold a DataFloat or the cast
     * throws.
     */
    public AudioClip(PropertyMap params) {
        if (params.containsKey("NAME")) {
            this.name = params.get("NAME").toString();
        }
        if (params.containsKey("FILE")) {
            this.file = params.get("FILE").toString();
        }
        if (params.containsKey("DURATION")) {
            // Duration is read through intValue, so values beyond the int range do not come back
            // as they were written.
            this.duration = ((DataFloat)params.get("DURATION")).intValue();
        }
        if (params.containsKey("START")) {
            this.start = ((DataFloat)params.get("START")).intValue();
        }
        if (params.containsKey("STOP")) {
            this.stop = ((DataFloat)params.get("STOP")).intValue();
        }
        if (params.containsKey("VOLUME")) {
            this.volume = ((DataFloat)params.get("VOLUME")).floatValue();
        }
        if (params.containsKey("TYPE")) {
            int type = ((DataFloat)params.get("TYPE")).intValue();
            // An out-of-range ordinal is ignored, and the type keeps its SoundEffect default.
            if (type >= 0 && ClipType.values().length > type) {
                this.type = ClipType.values()[type];
            }
        }
        if (params.containsKey("FADE_IN")) {
            this.fadeIn = ((DataFloat)params.get("FADE_IN")).intValue();
            // Negative fades and effects are raised to 0 here. toParams writes fades only when
            // they are positive and the effect only when it is nonzero.
            this.fadeIn = Math.max(this.fadeIn, 0);
        }
        if (params.containsKey("FADE_OUT")) {
            this.fadeOut = ((DataFloat)params.get("FADE_OUT")).intValue();
            this.fadeOut = Math.max(this.fadeOut, 0);
        }
        if (params.containsKey("EFFECT")) {
            this.effect = ((DataFloat)params.get("EFFECT")).intValue();
            this.effect = Math.max(this.effect, 0);
        }
        if (params.containsKey("PITCH")) {
            // Pitch is not clamped, unlike the fades and the effect.
            this.pitch = ((DataFloat)params.get("PITCH")).floatValue();
        }
    }
}
