package app.render;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;

/**
 * STAND-IN for the device's H.264 encoder and MP4 muxer (MediaCodec/MediaMuxer), used by
 * Mp4EncoderRenderer where the device offers no AVC encoder (the JVM host, whose MediaCodec and
 * MediaMuxer shadows write no playable movie). It hands the frames to jcodec's pure-Java H.264
 * encoder and MP4 muxer (org.jcodec:jcodec), one sample per frame at the given frame rate. It writes
 * the video track only; the audio file is not muxed here.
 */
public class StandInMovieWriter implements Mp4EncoderRenderer.VideoSink {
    private final SeekableByteChannel channel;
    private final SequenceEncoder encoder;
    private final int width, height;

    public StandInMovieWriter(File outputFile, File audioFile, int width, int height, int fps) throws IOException {
        this.width = width;
        this.height = height;
        channel = NIOUtils.writableChannel(outputFile);
        encoder = new SequenceEncoder(channel, Rational.R(fps, 1), Format.MOV, Codec.H264, null);
    }

    @Override
    public void encodeFrame(int[] argb, long presentationTimeUs) throws IOException {
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0; i < argb.length; i++) {
            rgb[3 * i] = (byte)(((argb[i] >> 16) & 0xff) - 128);
            rgb[3 * i + 1] = (byte)(((argb[i] >> 8) & 0xff) - 128);
            rgb[3 * i + 2] = (byte)((argb[i] & 0xff) - 128);
        }
        encoder.encodeNativeFrame(picture);
    }

    @Override
    public void finish() throws IOException {
        encoder.finish();
        NIOUtils.closeQuietly(channel);
    }
}
