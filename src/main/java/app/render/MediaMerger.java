/*
 * Remuxes two existing files into one. selectTrack picks and selects the first video and the first
 * audio track, and both become muxer tracks before start. copySamples then writes all video
 * samples, and audio only up to the last video time. With no audio track the output holds video
 * only, and all three native objects are released in finally even when a step throws.
 */
package app.render;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Copies the video track of one MP4 and the audio track of an M4A into a new MP4, sample by sample
 * (MediaExtractor into MediaMuxer, no re-encoding).
 */
public class MediaMerger {

    public void mergeAudioAndVideo(String videoPath, String audioPath, String outputPath) throws IOException {
        MediaExtractor video = new MediaExtractor();
        MediaExtractor audio = new MediaExtractor();
        MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            video.setDataSource(videoPath);
            audio.setDataSource(audioPath);
            int videoTrack = selectTrack(video, "video/");
            int audioTrack = selectTrack(audio, "audio/");
            // MediaMuxer needs its tracks added before start; the returned indices are the muxer's
            // own track numbers.
            int muxVideo = muxer.addTrack(video.getTrackFormat(videoTrack));
            int muxAudio = audioTrack < 0 ? -1 : muxer.addTrack(audio.getTrackFormat(audioTrack));
            muxer.start();
            long videoEnd = copySamples(video, muxer, muxVideo, Long.MAX_VALUE);
            // The sound stops with the last frame.
            if (muxAudio >= 0) copySamples(audio, muxer, muxAudio, videoEnd);
            muxer.stop();
        } finally {
            muxer.release();
            video.release();
            audio.release();
        }
    }

    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            // Selecting the track makes readSampleData return only its samples; the first matching
            // track wins.
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    /** Returns the last sample time written. */
    private static long copySamples(MediaExtractor extractor, MediaMuxer muxer, int track, long endTimeUs) {
        // Each sample must fit into this 1 MB buffer.
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long last = 0;
        while (true) {
            info.size = extractor.readSampleData(buffer, 0);
            // A negative size marks the end of the track. A sample whose time equals endTimeUs is
            // still written. Audio therefore ends at the start time of the last video frame, e.g.
            // 916,666 µs for 12 frames at 12 fps.
            if (info.size < 0 || extractor.getSampleTime() > endTimeUs) break;
            info.offset = 0;
            info.presentationTimeUs = last = extractor.getSampleTime();
            // Sync samples are passed on as key frames so the muxer marks them as seek points.
            info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            muxer.writeSampleData(track, buffer, info);
            extractor.advance();
        }
        // Zero when no sample was copied.
        return last;
    }
}
