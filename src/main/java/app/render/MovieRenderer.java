/*
 * Base for renderers that produce an MP4 with sound; subclasses supply only renderVideo.
 * renderOutput runs fixed stages: reuse a cached file whose video size matches the format, check
 * disk space, mix the audio timeline into a WAV, transcode it to an m4a, let renderVideo write the
 * video, and, when shouldMuxAudio is true, merge video and audio with MediaMerger. Intermediate
 * files live in the project's render cache folder. Cancellation is checked between stages, and the
 * line variable records the current stage for the CodedException built on failure.
 */
package app.render;

import app.core.CodedException;
import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.FileManager;
import app.core.Localizer;
import app.core.NotEnoughSpaceException;
import app.core.ScreenSizes;
import app.core.SizeD;
import app.store.StoreManager;
import audio.AudioMuxer;
import audio.AudioTranscoder;
import app.project.Project;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Range;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class MovieRenderer extends Renderer {

    /**
     * Estimates the output as width × height × frames × 3 bytes divided by 70; for 1920×1080 and
     * 100 frames that is 622,080,000 / 70 = 8,886,857 bytes. An available space of -1 means
     * unknown and lets rendering go ahead.
     */
    static public boolean isMovieOutputComplete(int numberOfFrames, SizeD screenSize, File outputFile) {

        // Calculate, how many free space is required to create the output file.
        // The estimation based on the average compression rate for video files.
        long avarageFileSize = (long)((long) screenSize.getWidth() * screenSize.getHeight() * numberOfFrames * 3.0) / 70;
        long diskSize = FileManager.getAvailableSpace(outputFile);
        if (diskSize == -1 || avarageFileSize == -1) return true;
        return ((diskSize > avarageFileSize)? true:false);
    }

    /*
     * Determine if the video is rendered without audio first and the aac audio
     * file is muxed into it afterwards.
     */
    protected boolean shouldMuxAudio() {
        return true;
    }

    @Override
    protected Object doInBackground(Object param) {
        return renderOutput((RenderRequest)param);
    }

    @Override
    protected boolean isOutputPresent(RenderFormat format, String filePath) {
        if (super.isOutputPresent(format,filePath) == false) return false;

        // Beyond existing, a cached file counts only if its metadata reports a width and height
        // equal to the format's size, so changing the resolution forces a new render; any read or
        // parse error also returns false.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

            if (height == null || width == null) return false;

            int h  =  Integer.parseInt(height);
            int w  =  Integer.parseInt(width);

            SizeD size = new SizeD(w,h);
            if (format.getSize().equalsSize(size) == false) return false;

        } catch(Exception e) {
            DebugLog.logException(e);
            return false;
        } finally {
            try {
                // release runs in finally, so the retriever is freed on every return path; its
                // checked IOException is rethrown unchecked.
                retriever.release();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return true;
    }

    @Override
    protected String renderOutput(RenderRequest request) {
        File finalOutputFile = null;
        // Stage marker: it is set before each stage and passed as the line value of the
        // CodedException, so the error shows which stage failed.
        int line = 37;
        try {
            // Create some files and path for the render task.
            Project project       = request.getProject();
            RenderFormat format   = request.getFormat();
            String fileName       = String.format("%s.%s",FileManager.getInstance().makeSafeName(project.getName()), format.getExtension());
            finalOutputFile       = new File(getRenderFolder(project), fileName);

            // If output is present and valid.
            if (isOutputPresent(format,finalOutputFile.getPath())) {
                return finalOutputFile.getPath();
            }

            // Disk space is not enough.
            if(isMovieOutputComplete(project.getFrames().getItems().size(), request.getFormat().getSize(), finalOutputFile) == false)
                throw new NotEnoughSpaceException();

            // Check if we cancelled?
            if (isCancelled()) return null;

            // Create audio mux file.
            line = 62;
            // The WAV is rebuilt on every render that gets this far, overwriting any earlier
            // audio_render.wav.
            File muxedAudio = new File(getRenderFolder(project), "audio_render.wav");
            DebugLog.logDebug("Muxed audio file not found. Create one.");
            AudioMuxer audioMuxer = new AudioMuxer();
            audioMuxer.addPadding = true;
            audioMuxer.setTimeline(request.getProject());
            audioMuxer.setOutputFile(muxedAudio);
            audioMuxer.renderAudio();
            publishProgress((float) 0.1);

            // Check if we cancelled?
            if (isCancelled()) return null;

            // Create aac file.
            line = 79;
            AudioTranscoder audioTranscoder = new AudioTranscoder();
            File aacAudioFile = new File(getRenderFolder(project), "audio.m4a");
            DebugLog.logDebug("Start creating acc audio file.");
            audioTranscoder.transcode(muxedAudio, aacAudioFile);
            DebugLog.logDebug("Finished creating acc audio file.");

            // Check if we cancelled?
            if (isCancelled()) return null;

            // Create the path for the video without audio, used if the audio is muxed afterwards.
            line = 92;
            File incompleteOutputFile = new File(getRenderFolder(project), "video.mp4");

            // Render the file.
            DebugLog.logDebug("Start rendering file.");
            // With muxing, renderVideo writes an intermediate video.mp4 and the final file comes
            // only from the merge below; without muxing, renderVideo writes the final file
            // directly. In both cases it also receives the AAC file.
            if (shouldMuxAudio()) {
                renderVideo(project, format, incompleteOutputFile, aacAudioFile);
            }
            else {
                renderVideo(project, format, finalOutputFile, aacAudioFile);
            }
            // A failure inside renderVideo is detected through the error field it sets; when that
            // field is set, the merge is skipped and null is returned.
            if (this.error != null) {
                DebugLog.logDebug("Error during rendering.");
                return null;
            }

            DebugLog.logDebug("Finished rendering file.");

            // Check if we cancelled?
            if (isCancelled()) return null;

            // Insert audio into video file if necessary.
            line = 112;
            if (shouldMuxAudio()) {
                DebugLog.logDebug("Start muxing audio into mp4 file.");
                MediaMerger mediaMerger = new MediaMerger();
                mediaMerger.mergeAudioAndVideo(incompleteOutputFile.getPath(), aacAudioFile.getPath(), finalOutputFile.getPath());
                DebugLog.logDebug("Finished muxing audio into mp4 file.");
            }

            // Check if we cancelled?
            if (isCancelled()) return null;

            line = 129;
            DebugLog.logDebug("All done.");
            return finalOutputFile.getPath();

        } catch (Exception e) {
            DebugLog.logException(e);
            this.error = new CodedException(e.getMessage(), "CAMovieRenderer",line,e);
        }
        return null;
    }

    @Override
    public List getFormats() {
        List formats = new ArrayList();
        // 4K is offered only when the feature pack is bought and the device reports 4K support.
        // Exactly one of 1080p or 720p is always added, so the list has one or two entries, all
        // sharing the identifier RendererFactory matches.
        if (StoreManager.getInstance().isFeaturePackPurchased() && DeviceInfo.is4kSupported()) {
            formats.add(new RenderFormat(
                Localizer.localize("UHDTV - 4K"),
                ScreenSizes.uhd4k(),
                "mp4",
                "public.mpeg-4"
            ));
        }
        if (DeviceInfo.isFullHdSupported()) {
            formats.add(new RenderFormat(
                Localizer.localize("HD - 1080p"),
                ScreenSizes.fullHd(),
                "mp4",
                "public.mpeg-4"
            ));
        }
        else {
            formats.add(new RenderFormat(
                    Localizer.localize("HD - 720p"),
                    ScreenSizes.hd720(),
                    "mp4",
                    "public.mpeg-4"
            ));
        }
        return formats;
    }

    protected int getVideoBitrate(RenderFormat format, Project project, MediaCodec mediaCodec) {

        // calculate the correct birate from 35Mbits/s at 4K to 1MBits/s at 360p
        double w = (int) Math.max(format.getSize().getWidth(), format.getSize().getHeight());
        int bitRate =
                    (w >= ScreenSizes.uhd4k().getWidth())?35000000:    // 4K
                        (w >= ScreenSizes.qhd().getWidth())?10000000:    // QHD (1440p)
                            (w >= ScreenSizes.fullHd().getWidth())?8000000:     // Full HD
                                (w >= ScreenSizes.hd720().getWidth())?5000000:         // HD  (720p)
                                    (w >= ScreenSizes.vga().getWidth())?2000000:         // VGA (360p)
                                            1000000;    // < VGA

        /* Make sure that the specified bitrate is within the encoder's advertised range
            that can differ from codec to codec.
         */
        MediaCodecInfo codecInfo        = mediaCodec.getCodecInfo();
        MediaCodecInfo.CodecCapabilities cap =  codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.VideoCapabilities capVideo = cap.getVideoCapabilities();
        Range<Integer> range = capVideo.getBitrateRange();
        // Clamping to the AVC encoder's advertised range lowers, for example, the 35 Mbit/s 4K
        // rate to an encoder's smaller maximum.
        bitRate = (int)range.clamp(bitRate);
        return bitRate;
    }

    /**
     * Writes the video to outputFile; a failure should be reported through the error field, which
     * renderOutput checks after this call.
     */
    protected abstract boolean renderVideo(Project project, RenderFormat format, File outputFile, File audioFile);
}
