/*
 * A frame is either created with a fresh random name or read back from its project-file entry, and
 * toProperties writes the same four keys back. Several getters are aliases of one field: name,
 * type, hold or audio. The type alone decides what a frame may do: whether it holds a picture, and
 * whether it can be deleted, copied or held.
 */
package app.project;

import audio.AudioClip;

import data.DataFloat;
import data.PropertyMap;

import java.util.UUID;

/**
 * One frame of a project. Its name (a UUID) is part of every file that belongs to it
 * (frame-<name>.jpg, preview-<name>.jpg, thumb-<name>.jpg, raw-<name>.*, canvas-<name>.*).
 */
public class Frame {

    /** Stored by ordinal in the project file: keep the order. */
    public enum FrameType {
        FrameTypeImage,
        FrameTypeCapture,
        FrameTypePlaceholder,
        FrameTypeCardTitle
    }

    private final String name;
    private final FrameType type;
    /**
     * A hold of 1 shows the frame once; FrameList.getExpandedFrames repeats a frame hold times.
     */
    private int hold = 1;
    private AudioClip audio;
    private boolean dirty;

    public Frame(FrameType type) {
        this(UUID.randomUUID().toString(), type);
    }

    private Frame(String name, FrameType type) {
        this.name = name;
        this.type = type;
    }

    /** Reads a frame entry of the project file (ID, TYPE, HOLD, AUDIO). */
    public Frame(PropertyMap properties) {
        // TYPE is an ordinal into FrameType, so a number outside it throws
        // ArrayIndexOutOfBoundsException. A missing HOLD keeps 1, and a missing AUDIO leaves no
        // clip.
        this(properties.get("ID").toString(), FrameType.values()[((DataFloat) properties.get("TYPE")).intValue()]);
        if (properties.containsKey("HOLD")) {
            setHold(((DataFloat) properties.get("HOLD")).intValue());
        }
        if (properties.containsKey("AUDIO")) {
            audio = new AudioClip((PropertyMap) properties.get("AUDIO"));
        }
    }

    public PropertyMap toProperties() {
        PropertyMap properties = new PropertyMap();
        properties.put("ID", name);
        // Written as the ordinal, the form the reading constructor expects.
        properties.put("TYPE", type.ordinal());
        properties.put("HOLD", hold);
        if (audio != null) {
            properties.put("AUDIO", audio.toParams());
        }
        return properties;
    }

    /** A copy under a new name: same type and hold, its own copy of the audio clip. */
    public Frame duplicate() {
        // new Frame(type) draws a new UUID, so the copy's files get names of their own and never
        // clash with the original's.
        Frame copy = new Frame(type);
        copy.hold = hold;
        if (audio != null) {
            copy.audio = new AudioClip(audio.toParams());
        }
        return copy;
    }

    public String getName() {
        return name;
    }

    /**
     * getId and getIdentifier return the same name as getName.
     */
    public String getId() {
        return name;
    }

    public String getIdentifier() {
        return name;
    }

    public FrameType getType() {
        return type;
    }

    public FrameType getFrameType() {
        return type;
    }

    public int getHold() {
        return hold;
    }

    /**
     * getHoldCount and getRepeatCount are further names for the hold.
     */
    public int getHoldCount() {
        return hold;
    }

    public int getRepeatCount() {
        return hold;
    }

    public void setHold(int hold) {
        this.hold = hold;
    }

    public void setHoldCount(int hold) {
        setHold(hold);
    }

    public AudioClip getAudio() {
        return audio;
    }

    public AudioClip getAudioClip() {
        return audio;
    }

    public void setAudio(AudioClip audio) {
        this.audio = audio;
    }

    /** Frames that hold a picture (image or title card). */
    public boolean isValid() {
        // Placeholder and capture frames hold no picture and so are not valid.
        return type == FrameType.FrameTypeImage || type == FrameType.FrameTypeCardTitle;
    }

    /** Every frame but the capture (live camera) frame may be deleted, copied and held. */
    public boolean canDelete() {
        return type != FrameType.FrameTypeCapture;
    }

    public boolean canCopy() {
        return canDelete();
    }

    public boolean canHold() {
        return canDelete();
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }
}
