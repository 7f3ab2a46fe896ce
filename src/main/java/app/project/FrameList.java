/*
 * Keeps the frames in order, next to a current-frame pointer that the insert and remove methods
 * consult or repair. Index lookups return null or -1 instead of throwing. The capture frame is
 * treated apart: the expanded time base skips it, it survives removal, and it stands in for the
 * last picture.
 */
package app.project;

import core.FrameSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The ordered frames of a project. It always holds exactly one capture frame (the live camera
 * position), so a list of count 1 holds no picture yet.
 */
public class FrameList implements Iterable<Frame> {

    private final List<Frame> frames = new ArrayList<>();
    private Frame currentFrame;

    public FrameList() {
    }

    @Override
    public Iterator<Frame> iterator() {
        return frames.iterator();
    }

    public int count() {
        return frames.size();
    }

    public int size() {
        return count();
    }

    public int getCount() {
        return count();
    }

    public int getFrameCount() {
        return count();
    }

    /** The frame at index, or null when index is out of range. */
    public Frame getFrame(int index) {
        if (index < 0 || index >= frames.size()) return null;
        return frames.get(index);
    }

    public Frame get(int index) {
        return getFrame(index);
    }

    /** The live list. */
    public List<Frame> getFrames() {
        return frames;
    }

    public List<Frame> getItems() {
        return frames;
    }

    public int indexOf(Frame frame) {
        return frames.indexOf(frame);
    }

    public int getIndex(Frame frame) {
        return indexOf(frame);
    }

    public Frame getCurrentFrame() {
        return currentFrame;
    }

    public void setCurrentFrame(Frame frame) {
        this.currentFrame = frame;
    }

    public void selectFrame(Frame frame) {
        setCurrentFrame(frame);
    }

    public int getCurrentIndex() {
        return indexOf(currentFrame);
    }

    /** Index of the capture frame. */
    public int getLiveIndex() {
        for (int i = 0; i < frames.size(); i++) {
            if (frames.get(i).getType() == Frame.FrameType.FrameTypeCapture) return i;
        }
        // -1 when the list holds no capture frame.
        return -1;
    }

    /** Where new frames go: at the capture frame when it is current, else after the current frame. */
    public int getInsertIndex() {
        if (currentFrame == null || currentFrame.getType() == Frame.FrameType.FrameTypeCapture) {
            return getLiveIndex();
        }
        // With [A, B, capture], current A gives 1, so the new frame lands between A and B; current
        // capture gives 2, just before it. A current frame not in the list gives 0.
        return indexOf(currentFrame) + 1;
    }

    public Frame getPreviousFrame(Frame frame) {
        // Null for the first frame and for a frame not in the list, which asks for index -2.
        return getFrame(indexOf(frame) - 1);
    }

    public Frame getNextFrame(Frame frame) {
        int index = indexOf(frame);
        return index < 0 ? null : getFrame(index + 1);
    }

    /** The capture frame stands for the last frame that holds a picture. */
    public Frame resolveFrame(Frame frame) {
        if (frame == null || frame.getType() != Frame.FrameType.FrameTypeCapture) return frame;
        for (int i = frames.size() - 1; i >= 0; i--) {
            if (frames.get(i).getType() != Frame.FrameType.FrameTypeCapture) return frames.get(i);
        }
        // Null when the capture frame is the only frame.
        return null;
    }

    /** The movie's time base: every frame but the capture frame, repeated by its hold. */
    public ArrayList<Frame> getExpandedFrames() {
        ArrayList<Frame> expanded = new ArrayList<>();
        for (Frame frame : frames) {
            if (frame.getType() == Frame.FrameType.FrameTypeCapture) continue;
            for (int i = 0; i < frame.getHold(); i++) {
                // A with hold 2, B with hold 1, then the capture frame give [A, A, B]; a hold of 0
                // or less leaves a frame out.
                expanded.add(frame);
            }
        }
        return expanded;
    }

    public List<Frame> framesInSelection(FrameSelection selection) {
        int start = Math.max(selection.getLocation(), 0);
        int end = Math.min(selection.getLocation() + selection.getLength(), frames.size());
        // Start and end are clamped to the list, so location -1 with length 3 gives frames 0 and
        // 1. The result is a copy, so later changes to the list do not alter it.
        return start < end ? new ArrayList<>(frames.subList(start, end)) : new ArrayList<>();
    }

    /** Inserts list.get(i) at indexes.get(i), one after the other. */
    public void insertFrames(List<Frame> list, List<Integer> indexes) {
        for (int i = 0; i < list.size(); i++) {
            // Each index counts positions in the list as it stands after the earlier inserts.
            insert(indexes.get(i), list.get(i));
        }
    }

    public void reorderFrames(List<Frame> list, List<Integer> indexes) {
        insertFrames(list, indexes);
    }

    public void insert(int index, Frame frame) {
        frames.add(index, frame);
    }

    /** Removes the frames (the capture frame stays); their files are kept for undo. */
    public void removeFrames(List<Frame> list) {
        // The index is taken before removing, so that a removed current frame is replaced by the
        // frame that moves into its place, or by the last one. Removing C from [A, B, C, capture]
        // makes the capture frame current.
        int currentIndex = getCurrentIndex();
        for (Frame frame : list) {
            // remove drops the first occurrence of that exact object, since Frame does not
            // override equals.
            if (frame.canDelete()) frames.remove(frame);
        }
        if (currentFrame != null && !frames.contains(currentFrame)) {
            currentFrame = getFrame(Math.min(currentIndex, frames.size() - 1));
        }
    }

    /** Moves the selected run to index, given in the positions before the move. */
    public void moveFrames(FrameSelection selection, Integer index) {
        List<Frame> moved = framesInSelection(selection);
        frames.removeAll(moved);
        // After removal the run no longer sits before a later target, so its length comes off.
        // Moving B and C (location 1, length 2) of [A, B, C, D, E] to index 4 gives target 2 and
        // [A, D, B, C, E].
        int target = index <= selection.getLocation() ? index : index - selection.getLength();
        frames.addAll(target, moved);
    }

    public void reverseFrames(FrameSelection selection) {
        int start = Math.max(selection.getLocation(), 0);
        int end = Math.min(selection.getLocation() + selection.getLength(), frames.size());
        if (start < end) Collections.reverse(frames.subList(start, end));
    }
}
