/*
 * Copies frames between projects through one shared cache entry. storeFramesInPasteboard saves a
 * map holding the frame list and the source project's location. pasteboardFrameCount and
 * pasteboardContains read that map back. startImport runs a background task that duplicates each
 * stored frame into the target project, copies its files under the duplicate's id along with any
 * attachment, and reports progress per frame. It then hands the imported frames to the listener.
 * The import expects the map written by storeFramesInPasteboard to be present.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import app.project.Frame;
import app.project.Project;

import app.core.Cancellable;
import app.core.ObjectCache;
import app.core.DebugLog;

import android.app.Activity;

import app.ui.dialogs.ImportTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to proceed pasteboard operations.
 */
class PasteboardFrames{

    /**
     * The returned Cancellable lets the caller stop the import between frames; a cancelled task
     * never calls the listener. The null argument reaches importFrames as its Void parameter.
     */
    Cancellable startImport(Activity activity, Project project, PasteboardFrames.FramesImportListener listener)
    {
        ImportFramesTask task = new ImportFramesTask(activity, project, listener);
        return task.execute(null);
    }


    /**
     * Get the number of frames in the pasteboard.
     * @return number of frames.
     */
    int pasteboardFrameCount() {
        int result = 0;
        // Without a stored entry the count stays zero.
        if (ObjectCache.getInstance().contains("com.welvilin.funapps.stopmotion_6"))
        {
            Map data = (Map) ObjectCache.getInstance().get("com.welvilin.funapps.stopmotion_6");
            ArrayList<Frame> frames = (ArrayList<Frame>) data.get("UIPASTEBOARD_FRAMES");
            // A stored map whose frame list is null also counts as zero frames.
            if (frames != null) { result = frames.size(); }
        }

        return result;
    }

    /**
     * Matches by frame id through compareTo, so a different Frame object with the same id counts
     * as present.
     */
    boolean pasteboardContains(Frame frame)
    {
        boolean result = false;
        if (ObjectCache.getInstance().contains("com.welvilin.funapps.stopmotion_6"))
        {
            Map data = (Map) ObjectCache.getInstance().get("com.welvilin.funapps.stopmotion_6");
            ArrayList<Frame> framesInPasteboard = (ArrayList<Frame>) data.get("UIPASTEBOARD_FRAMES");
            for (Frame fi : framesInPasteboard) {
                if (frame.getId().compareTo(fi.getId()) == 0) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Store frames in the pasteboard, together with the location of their project.
     */
    void storeFramesInPasteboard(Project project, List frames)
    {
        // Both the frame list and the location go under the key that pasteboardFrameCount,
        // pasteboardContains and importFrames read.
        Map data = new HashMap();
        data.put("UIPASTEBOARD_FRAMES", frames);
        // The location lets importFrames open the source project when pasting into a different
        // project.
        data.put("UIPASTEBOARD_LOCATION", project.getLocation());
        ObjectCache.getInstance().put(data, "com.welvilin.funapps.stopmotion_6");
    }

    /**
     * doInBackground runs importFrames, and onPostExecute passes its list to deliverFrames.
     */
    private static class ImportFramesTask extends ImportTask {

        private final Project project;
        private final FramesImportListener listener;

        ImportFramesTask(Activity activity, Project project, FramesImportListener listener)
        {
            super(activity, "ImportFramesInPasteboardTask");
            this.project   = project;
            this.listener  = listener;
        }

        @Override
        protected Object doInBackground(Object params) {
            return this.importFrames((Void) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.deliverFrames((List) result);;
        }

        protected List importFrames(final Void voidObject)
        {
            // create a result frame list.
            List resultFrameList = new ArrayList();

            // look in clipboard.
            Map data = (Map) ObjectCache.getInstance().get("com.welvilin.funapps.stopmotion_6");

            // get source from pasteboard.
            Project source = null;
            String sourceLocation = (String) data.get("UIPASTEBOARD_LOCATION");
            if (sourceLocation != null) {
                // A case-insensitive location match reuses the open target project instead of
                // opening a second Project on the same location.
                if (sourceLocation.compareToIgnoreCase(this.project.getLocation()) == 0) {
                    source = this.project;
                } else {
                    source = new Project(sourceLocation);
                }
            }
            else {
                // With no stored location, the frames' files are taken from the target project
                // itself.
                source = this.project;
            }

            if (source != null) {

                // control flag for import.
                boolean importedOk = true;

                // target project.
                Project target = this.project;

                // load the frames in the pasteboard
                ArrayList<Frame> frames = (ArrayList<Frame>) data.get("UIPASTEBOARD_FRAMES");

                // import every frame we have in the list.
                int frameCount = 0;
                for (Frame frame : frames) {

                    // check if this is cancelled, if so stop processing.
                    if (this.isCancelled()) { break; }

                    // if the activity is gone abort.
                    if (this.getActivity() == null) { return null; }


                    // generate the new frame metadata.
                    Frame importedFrame = frame.duplicate();
                    // The flag is reset per frame, so a frame that failed earlier does not drop
                    // the frames after it.
                    importedOk = true;

                    // every file of the frame needs to be copied.
                    List<String> frameFiles = source.getFrameFiles(frame.getId());
                    // Each name returned by getFrameFiles is a file belonging to the source frame.
                    for (String frameId : frameFiles) {
                        File sourceFile = source.getFile(frameId);
                        if (sourceFile.exists()) {
                            // The source frame id inside the file name is swapped for the
                            // duplicate's id. For example, with ids A1 and B2, "A1.jpg" becomes
                            // "B2.jpg".
                            String newFrameID = frameId.replace(frame.getId(), importedFrame.getId());
                            try {
                                target.importFile(sourceFile, newFrameID);
                            } catch (IOException e) {
                                // A failed copy is only printed, and the frame is still added to
                                // the result.
                                e.printStackTrace();
                            }

                        } else {
                            DebugLog.log("File has been deleted.");
                            // A missing file drops the whole frame and skips its remaining files.
                            importedOk = false;
                            break;
                        }
                    }

                    // if there is an attached file import it.
                    if (importedOk && frame.getAttachment() != null) {
                        File sourceFile = source.getFile(frame.getAttachment().getFileName());
                        try {
                            // The attachment keeps its original file name and is not renamed to
                            // the duplicate's id.
                            target.importFile(sourceFile, frame.getAttachment().getFileName());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    if (importedOk) {
                        resultFrameList.add(importedFrame);
                    }

                    // Dropped frames count too, so progress still reaches 100.
                    frameCount++;

                    // notify progress to UI
                    int progress = (int)((double) frameCount / frames.size() * 100.0);
                    // Progress is a percentage of frames processed; for example, 3 of 4 frames
                    // gives 75.
                    this.setProgress(progress);
                }
            }
            else {
                DebugLog.log("Source project cannot be found!");
            }

            return resultFrameList;
        }

        protected void deliverFrames(List selectedFrames)
        {

            super.onPostExecute(selectedFrames);

            // The listener is called only while the activity exists and the task was not
            // cancelled.
            if (this.getActivity() != null && this.isCancelled() != true)
            {
                if (this.listener != null) {
                    this.listener.onFramesImported(selectedFrames);
                }
            }
        }


    }


    public interface FramesImportListener {
        void onFramesImported(List frames);
    }
}
