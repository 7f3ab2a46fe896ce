/*
 * Implements MovieRenderer's video step. renderVideo renders each expanded frame through
 * ForegroundPreviewRenderer, scales it to the format size and hands its ARGB pixels with a
 * timestamp to a VideoSink. PlatformSink converts each frame with toI420, feeds a MediaCodec AVC
 * encoder and drains the output into a MediaMuxer; StandInMovieWriter also receives the audio
 * file. On cancel or error a PlatformSink is released without finishing. shouldMuxAudio tells the
 * base class whether sound is added afterwards.
 */
package app.render;

import app.core.CodedException;
import app.core.DebugLog;
import app.core.SizeD;
import app.project.Frame;
import app.project.Project;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.welvilin.stopmotionstudio.frameeditor.ImageProducer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encodes the project's frames as H.264 at the project's frame rate (holds repeat a frame) into an
 * MP4 with the platform encoder and muxer. Where the device has no AVC encoder, the frames go to
 * the software stand-in (stubs/app/render/StandInMovieWriter), which writes the final file itself.
 */
public class Mp4EncoderRenderer extends MovieRenderer {

    /** Receives the frames in order; finish() completes the file. */
    public interface VideoSink {
        void encodeFrame(int[] argb, long presentationTimeUs) throws IOException;
        void finish() throws IOException;
    }

    /** Rounds width and height to the 16 pixel macroblock size encoders accept. */
    public static SizeD alignSize(SizeD size) {
        // Rounds to the nearest multiple of 16, with 16 as the minimum: 1280x720 stays, while
        // 1920x1080 becomes 1920x1088 because 67.5 rounds up to 68.
        return new SizeD(Math.max(16, Math.round(size.getWidth() / 16.0) * 16), Math.max(16, Math.round(size.getHeight() / 16.0) * 16));
    }

    private static boolean hasPlatformEncoder() {
        // Rescans the codec list on every call; any encoder that lists the AVC type counts.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) return true;
            }
        }
        return false;
    }

    @Override
    protected boolean shouldMuxAudio() {
        // Without a platform encoder the stand-in writes the final file, sound included.
        return hasPlatformEncoder();
    }

    @Override
    protected boolean renderVideo(Project project, RenderFormat format, File outputFile, File audioFile) {
        // The casts truncate; a size from alignSize is already whole.
        int width = (int)format.getSize().getWidth();
        int height = (int)format.getSize().getHeight();
        int fps = Math.max(1, project.getFrameRate());
        VideoSink sink = null;
        try {
            sink = hasPlatformEncoder()
                    ? new PlatformSink(this, format, project, outputFile, width, height, fps)
                    : new StandInMovieWriter(outputFile, audioFile, width, height, fps);
            // Expanded frames list a held frame once per unit of hold, so a hold becomes repeated
            // video frames.
            List<Frame> frames = project.getFrames().getExpandedFrames();
            ForegroundPreviewRenderer producer = new ForegroundPreviewRenderer(project);
            // One pixel array is reused for every frame; PlatformSink converts it at once inside
            // encodeFrame.
            int[] pixels = new int[width * height];
            for (int i = 0; i < frames.size(); i++) {
                if (isCancelled()) {
                    abandon(sink);
                    return false;
                }
                Bitmap image = producer.renderWithForeground(frames.get(i), ImageProducer.ImageProducerType.ImageProducerTypeFrame, format.getSize(), i, frames.size());
                Bitmap.createScaledBitmap(image, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
                // Timestamps are i / fps seconds in microseconds, computed in long arithmetic:
                // frame 5 at 12 fps is 416,666 µs.
                sink.encodeFrame(pixels, i * 1000000L / fps);
                // Frames are 10% to 90% of the movie's progress.
                publishProgress(0.1f + 0.8f * (i + 1) / frames.size());
            }
            sink.finish();
            return true;
        } catch (Exception e) {
            DebugLog.logException(e);
            // sink is still null here if its constructor threw; abandon then does nothing, because
            // instanceof is false for null.
            abandon(sink);
            // 142: the encoder refused the format (size or bitrate), reported as not supported.
            this.error = new CodedException(e.getMessage(), "CAMovieRenderer", 142, e);
        }
        return false;
    }

    private static void abandon(VideoSink sink) {
        // Only a PlatformSink holds a codec and muxer to free; a StandInMovieWriter is left as it
        // is.
        if (sink instanceof PlatformSink) ((PlatformSink)sink).release();
    }

    /** MediaCodec AVC encoder (YUV 420 planar input) into a MediaMuxer video track. */
    static class PlatformSink implements VideoSink {
        private final MediaCodec codec;
        private final MediaMuxer muxer;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        /**
         * The size the codec was configured with, used to lay out each converted frame.
         */
        private final int width, height;
        /**
         * Stays -1 until the encoder reports its output format; samples before that are not
         * written.
         */
        private int track = -1;

        PlatformSink(Mp4EncoderRenderer renderer, RenderFormat format, Project project, File outputFile, int width, int height, int fps) throws IOException {
            this.width = width;
            this.height = height;
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            // Flexible YUV 4:2:0 lets the codec choose its plane layout, which copyToImage reads
            // from each input Image.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, renderer.getVideoBitrate(format, project, codec));
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // Asks for a key frame every second.
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // The muxer is created after the codec starts; it gets its track only later, in drain.
            muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }

        @Override
        public void encodeFrame(int[] argb, long presentationTimeUs) throws IOException {
            byte[] yuv = toI420(argb, width, height);
            // A timeout of -1 waits for a free input buffer without limit.
            int index = codec.dequeueInputBuffer(-1);
            copyToImage(codec.getInputImage(index), yuv);
            codec.queueInputBuffer(index, 0, yuv.length, presentationTimeUs, 0);
            // Without end of stream, drain takes only output that is already ready, so output is
            // collected as frames go in.
            drain(false);
        }

        @Override
        public void finish() throws IOException {
            int index = codec.dequeueInputBuffer(-1);
            // An empty buffer flagged as end of stream tells the encoder that no frames follow;
            // drain(true) then polls until that flag comes out.
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
            codec.stop();
            codec.release();
            // The muxer is stopped only after every sample is written, which completes the MP4.
            muxer.stop();
            muxer.release();
        }

        private void release() {
            // Neither object is stopped first.
            codec.release();
            muxer.release();
        }

        private void copyToImage(Image image, byte[] yuv) {
            Image.Plane[] planes = image.getPlanes();
            // u is the Y plane size and the start of U; V starts a quarter of u later. For 4x2
            // pixels, Y takes bytes 0-7, U 8-9 and V 10-11.
            int u = width * height;
            for (int p = 0; p < 3; p++) {
                int w = p == 0 ? width : width / 2, h = p == 0 ? height : height / 2;
                int offset = p == 0 ? 0 : p == 1 ? u : u + u / 4;
                ByteBuffer buffer = planes[p].getBuffer();
                // Absolute puts by row stride and pixel stride fit both planar chroma (pixel
                // stride 1) and interleaved chroma (pixel stride 2).
                int rowStride = planes[p].getRowStride(), pixelStride = planes[p].getPixelStride();
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        buffer.put(row * rowStride + col * pixelStride, yuv[offset + row * w + col]);
                    }
                }
            }
        }

        private void drain(boolean endOfStream) {
            while (true) {
                // Waits up to 10,000 µs (10 ms) for an output buffer.
                int index = codec.dequeueOutputBuffer(info, 10000);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Before end of stream, having no ready output returns; at end of stream the
                    // loop keeps polling.
                    if (!endOfStream) return;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // MediaMuxer needs the encoder's actual output format, which carries the codec
                    // setup, before it can start.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (index >= 0) {
                    ByteBuffer output = codec.getOutputBuffer(index);
                    // Codec config buffers are skipped because that data already travels in the
                    // track format.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                        muxer.writeSampleData(track, output, info);
                    }
                    // Every buffer is returned, written or not, so the codec can reuse it.
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
                }
            }
        }
    }

    /** ARGB to YUV 4:2:0 planar (BT.601 limited range). */
    public static byte[] toI420(int[] argb, int width, int height) {
        // Y at full size plus U and V at a quarter each, giving 1.5 bytes per pixel.
        byte[] yuv = new byte[width * height * 3 / 2];
        int u = width * height, v = u + u / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                // White (255, 255, 255) gives Y 235 and U and V 128; black gives Y 16.
                yuv[y * width + x] = (byte)(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block, not from an average.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // Example: x 4 and y 2 at width 8 give chroma index 1 × 4 + 2 = 6.
                    int c = (y / 2) * (width / 2) + x / 2;
                    yuv[u + c] = (byte)(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[v + c] = (byte)(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
