/*
 * Keeps a pasteboard of copied frames in ObjectCache under one fixed key, as a map holding the
 * frame list ("UIPASTEBOARD_FRAMES") and the source project location ("UIPASTEBOARD_LOCATION"),
 * and pastes those frames into a project in the background. storePasteboard writes that map;
 * getPasteboardFrameCount and containsFrame read it. importFromPasteboard starts CopyFramesTask,
 * which duplicates each stored frame, copies its image files and audio from the source project
 * into the target, publishes progress, and hands the successful copies to the listener. The paste
 * task expects storePasteboard to have run first.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import app.ui.dialogs.ImportTask;

import app.core.Cancellable;
import app.core.DebugLog;
import app.core.ObjectCache;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.project.Frame;
import app.project.Project;

class PasteboardImporter {

    /**
     * Background task that copies the pasteboard frames and their files into targetProject and
     * returns the copies.
     */
    private static class CopyFramesTask extends ImportTask {
        private final Project targetProject;
        private final PasteboardImportListener listener;

        CopyFramesTask(Activity activity, Project targetProject, PasteboardImportListener listener) {
            super(activity, "ImportFramesInPasteboardTask");
            this.targetProject = targetProject;
            this.listener = listener;
        }

        /**
         * Returns the duplicates whose files all existed; a cancel stops the loop and returns the
         * copies made so far, while a lost activity returns null.
         */
        protected List<Frame> copyFrames(Void ignored) {
            List<Frame> result = new ArrayList<>();

            @SuppressWarnings("unchecked")
            Map<String, Object> pasteboard = (Map<String, Object>) ObjectCache.getInstance().get("com.welvilin.funapps.stopmotion_6");

            String pasteboardLocation = (String) pasteboard.get("UIPASTEBOARD_LOCATION");

            // By default files are read from the target itself, which covers pasting inside the
            // same project.
            Project sourceProject = targetProject;

            // When the pasteboard came from another location (compared ignoring case), files are
            // read from that project. Copies are always written into targetProject.
            if (pasteboardLocation != null && pasteboardLocation.compareToIgnoreCase(sourceProject.getLocation()) != 0) {
                sourceProject = new Project(pasteboardLocation);
            }

            if (sourceProject == null) {
                DebugLog.logDebug("Source project cannot be found!");
                return result;
            }

            @SuppressWarnings("unchecked")
            ArrayList<Frame> pasteboardFrames = (ArrayList<Frame>) pasteboard.get("UIPASTEBOARD_FRAMES");

            int count = 0;
            for (Frame frame : pasteboardFrames) {
                if (isCancelled()) break;
                if (getActivity() == null) return null;

                // The duplicate's new name is what the copied files are renamed to below.
                Frame copiedFrame = frame.duplicate();

                // Copy the frame images.
                List<String> files = sourceProject.getFilesForFrame(frame.getName());
                boolean success = true;

                for (String file : files) {
                    File sourceFile = sourceProject.getFile(file);
                    if (sourceFile.exists()) {
                        // Copy the file.
                        String newFileName = file.replace(frame.getName(), copiedFrame.getName());
                        try {
                            // An IOException here is only printed; the frame still counts as a
                            // success and is added to the result.
                            targetProject.copyFile(sourceFile, newFileName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        DebugLog.logDebug("File has been deleted.");
                        // One missing file fails the whole frame: its remaining files and its
                        // audio are skipped, but files already copied stay in the target.
                        success = false;
                        break;
                    }
                }

                // Copy audio.
                if (success) {
                    if (frame.getAudio() != null) {
                        // Audio keeps its original file name in the target; it is not renamed like
                        // the image files.
                        File file = sourceProject.getFile(frame.getAudio().getFileName());
                        try {
                            targetProject.copyFile(file, frame.getAudio().getFileName());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (success) {
                    result.add(copiedFrame);
                }

                // Failed frames still advance the count, so progress always reaches 100 when the
                // loop ends normally, for example 3 of 4 frames gives 75.
                count += 1;
                publishProgress((int) (((double) count / (double) pasteboardFrames.size()) * 100.0));
            }

            return result;
        }

        protected void deliverFrames(List<Frame> frames) {
            // The base class runs first here, before the activity check; the listener gets the
            // frames only when not cancelled, and they may be null.
            super.onPostExecute(frames);
            if (getActivity() == null) return;

            if (!isCancelled()) {
                if (listener != null) listener.onFramesImported(frames);
            }
        }

        @Override
        protected Object doInBackground(Object data) {
            return copyFrames((Void) data);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            deliverFrames((List<Frame>) result);
        }
    }

    public interface PasteboardImportListener {
        void onFramesImported(List<Frame> frames);
    }

    PasteboardImporter() {}

    Cancellable importFromPasteboard(Activity activity, Project project, PasteboardImportListener listener) {
        CopyFramesTask task = new CopyFramesTask(activity, project, listener);
        // Passes null as the task data, which copyFrames receives as an unused Void.
        return task.execute(null);
    }

    /**
     * Returns 0 when nothing is cached under the key or the map holds no frame list.
     */
    int getPasteboardFrameCount() {
        if (ObjectCache.getInstance().contains("com.welvilin.funapps.stopmotion_6")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> pasteboard = (Map<String, Object>) ObjectCache.getInstance().get("com.welvilin.funapps.stopmotion_6");

            @SuppressWarnings("unchecked")
            ArrayList<Frame> pasteboardFrames = (ArrayList<Frame>) pasteboard.get("UIPASTEBOARD_FRAMES");
            if (pasteboardFrames != null) return pasteboardFrames.size();
        }

        return 0;
    }

    boolean containsFrame(Frame frame) {
        if (ObjectCache.getInstance().contains("com.welvilin.funapps.stopmotion_6")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> pasteboard = (Map<String, Object>) ObjectCache.getInstance().get("com.welvilin.funapps.stopmotion_6");
            @SuppressWarnings("unchecked")
            ArrayList<Frame> pasteboardFrames = (ArrayList<Frame>) pasteboard.get("UIPASTEBOARD_FRAMES");

            for (Frame f : pasteboardFrames) {
                // Frames match by exact, case-sensitive name, not by identity.
                if (frame.getName().compareTo(f.getName()) == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each call builds a new map and replaces the whole previous pasteboard under the same key.
     */
    void storePasteboard(Project project, List<Frame> frames) {
        Map<String, Object> pasteboard = new HashMap<>();
        pasteboard.put("UIPASTEBOARD_FRAMES", frames);
        pasteboard.put("UIPASTEBOARD_LOCATION", project.getLocation());
        ObjectCache.getInstance().put(pasteboard, "com.welvilin.funapps.stopmotion_6");
    }
}
