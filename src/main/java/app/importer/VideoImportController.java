/*
 * Imports a trimmed video clip into a project as a sequence of image frames. importVideo shows a
 * trimming popup, then ImportCropView with the preview frame, and the crop decision starts
 * ImportVideoClipTask with the trim range and crop flag. The task samples frames in the background
 * with MediaMetadataRetriever and renders each one into a new Frame through ImageProducer. On
 * success it hands the list to the ClipsImportedListener, and onCancel forwards to the task
 * started last.
 */
package app.importer;

import app.core.AppUtils;
import app.core.Cancellable;
import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.ScreenSizes;
import app.core.SizeD;
import app.project.Frame;
import app.project.Project;
import app.ui.dialogs.ImportTask;
import app.ui.dialogs.PopupContainer;

import analytics.AnalyticsTracker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.welvilin.stopmotionstudio.frameeditor.ImageProducer;

import java.util.ArrayList;
import java.util.List;

public class VideoImportController implements Cancellable {

    public interface ClipsImportedListener {

        public void onClipsImported(List clips);
    }

    private final Project project;
    private final Activity activity;

    /**
     * Copied into each task when it is created, so it must be set before the crop decision
     * arrives.
     */
    private ClipsImportedListener listener;
    /**
     * Null until the first crop decision starts a task; until then onCancel does nothing.
     */
    private Cancellable activeCancelable;

    public VideoImportController(Activity context, Project project) {
        this.activity = context;
        this.project = project;
    }

    private Activity getActivity() {
        return this.activity;
    }

    public void importVideo(final Uri uri) {
        try {

            final VideoTrimmer videoTrimmer = new VideoTrimmer(this.getActivity(), null, uri, this.project);
            final PopupContainer videoLoading = new PopupContainer(this.getActivity(), null, videoTrimmer);

            videoTrimmer.setVideoTrimListener((inputUri, previewImage, trimStartTimeInMs, trimEndTimeInMs) -> {
                videoLoading.dismiss();

                final ImportCropView importCropView = new ImportCropView(getActivity(), null, previewImage);
                final PopupContainer importCropLoading = new PopupContainer(getActivity(), null, importCropView);
                importCropLoading.tag = "CAVideoImportViewController 89";

                // The listener is attached before present(), because present() may answer
                // immediately for a near 16:9 preview or a saved preference.
                importCropView.setImageCropViewListener(cropAfterImport -> {

                    importCropLoading.dismiss();

                    ImageProducer frameEditor = new ImageProducer(this.project);

                    ImportVideoClipTask importTask = new ImportVideoClipTask(this.getActivity(), this.project, frameEditor);
                    importTask.cropImage = cropAfterImport;
                    importTask.startTime = trimStartTimeInMs;
                    importTask.endTime = trimEndTimeInMs;
                    importTask.setListener(this.listener);
                    this.activeCancelable = importTask.execute(uri);
                });

                importCropView.present();
            });

            videoLoading.show();

        } catch (Exception e) {
            DebugLog.logException(e);
            AnalyticsTracker.getInstance().reportError("CAFrameEditor didSelectAddVideo", e);
            AppUtils.showError(this.getActivity(), e, "CAFrameEditor", 2157);
        }
    }

    public void setListener(ClipsImportedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel() {
        if (this.activeCancelable != null) {
            this.activeCancelable.onCancel();
        }
    }

    private static class ImportVideoClipTask extends ImportTask {

        private final List clips = new ArrayList();

        private ClipsImportedListener listener;
        private final Project project;
        private final ImageProducer frameEditor;

        /**
         * The trim range is in milliseconds, and cropImage false letterboxes frames to the target
         * size; all three are set before execute.
         */
        public long startTime;
        public long endTime;
        public boolean cropImage;

        ImportVideoClipTask(Activity theController, Project theProject,
                            ImageProducer theFrameEditor) {
            super(theController, "ImportVideoClipTask");
            project = theProject;
            frameEditor = theFrameEditor;
        }

        @Override
        protected Object doInBackground(Object param) {
            return this.extractFrames((Uri) param);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.finishImport((Uri) result);
        }

        protected Uri extractFrames(final Uri videoUri) {

            if (videoUri == null) {
                return null;
            }

            Activity context = this.getActivity();
            if (context == null) {
                return null;
            }

            DebugLog.logDebugFormat("Import video at %s ",
                    videoUri);

            Bitmap image = null;
            SizeD videoSize = ScreenSizes.fullHd();

            // pick the target frame size from the project quality and the device capabilities.
            if (this.project.getQuality() == ScreenSizes.VideoResolutionType.UHDTV) {

                if (DeviceInfo.is4kSupported()) {
                    videoSize = ScreenSizes.uhd4k();
                }
            } else if (DeviceInfo.isFullHdSupported()) {
                videoSize = ScreenSizes.fullHd();
            } else {
                videoSize = ScreenSizes.hd720();
            }

            MediaMetadataRetriever mediaMetadataRetriever = null;
            try {

                mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(context, videoUri);
                } catch (Throwable t) {
                    throw new Exception("Video format is not supported.");
                }

                long videoStartTime = this.startTime;
                long videoEndTime = this.endTime;

                float videoLength = videoEndTime - videoStartTime;

                // The frame count is the clip length in seconds times the project frame rate,
                // clamped between 1 and 300 (100 below API 29). For 10000 ms at 12 fps that gives
                // 120 frames, and the step is 10000/120 = 83 ms after truncation.
                int maxImagesToImport = Build.VERSION.SDK_INT >= 29 ? 300 : 100;
                int numberOfImagesToImport = Math.max(Math.min((int) (videoLength * 0.001  * project.getFrameRate()), maxImagesToImport), 1);
                int importStepSizeInMilliseconds = (int) (videoLength / numberOfImagesToImport);

                for (int i = 0; i < numberOfImagesToImport; i++) {
                    // Once the task is cancelled, the remaining iterations do nothing.
                    if (!this.isCancelled()) {

                        // MediaMetadataRetriever takes microseconds, so the start and step are
                        // multiplied by 1000; with start 0 and step 83 ms, frame 2 is at 166000.
                        long time = (videoStartTime * 1000) + i * (importStepSizeInMilliseconds * 1000L);
                        DebugLog.logDebugFormat("Import frame %d at time: %d", i, time);

                        // getScaledFrameAtTime exists only from API 27; older devices get the
                        // frame at its stored size.
                        if (Build.VERSION.SDK_INT >= 27) {
                            image = mediaMetadataRetriever
                                    .getScaledFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST, (int) videoSize.getWidth(), (int) videoSize.getHeight());
                        } else {
                            image = mediaMetadataRetriever
                                    .getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST);
                        }

                        // A null frame is skipped, so fewer frames than counted may be imported.
                        if (image != null) {
                            Frame frame = new Frame(Frame.FrameType.FrameTypeImage);

                            // fit the image to the target size when it is not cropped
                            if (!this.cropImage) {
                                image = ImageProducer.letterboxBitmap(
                                        image, videoSize);
                            }

                            this.frameEditor.renderAllTypes(image, 0.0f, frame);

                            this.clips.add(frame);
                            image.recycle();

                            // Progress is i as a percentage of the count, so the last frame
                            // reports below 100: 119 of 120 gives 99.
                            this.publishProgress((int) (((double) i / (double) numberOfImagesToImport) * 100));
                        }
                    }
                }
            } catch (Exception e) {
                // A stored error makes finishImport skip the listener, so frames already added are
                // not delivered.
                this.error = e;
                return null;
            } finally {
                try {
                    if (mediaMetadataRetriever != null) {
                        mediaMetadataRetriever.release();
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }

            return videoUri;
        }

        /**
         * Frames reach the listener only when the task was not cancelled, the activity still
         * exists and no error was stored. A null result there means the task returned before
         * extracting, and it is recorded as failure.
         */
        protected void finishImport(Uri result) {
            super.onPostExecute(result);

            boolean isCancelled = this.isCancelled();
            Activity context = this.getActivity();

            if (!isCancelled && context != null
                    && this.error == null) {
                AnalyticsTracker.getInstance().setCustomVariable("import_clip_",
                        result != null ? "success" : "failure");

                if (this.listener != null) {
                    this.listener.onClipsImported(this.clips);
                }
            }
        }

        public void setListener(ClipsImportedListener listener) {
            this.listener = listener;
        }
    }
}
