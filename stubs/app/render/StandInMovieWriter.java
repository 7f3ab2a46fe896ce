package app.render;

import audio.AudioDecoder;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * STAND-IN for the device's H.264 encoder and MP4 muxer (MediaCodec/MediaMuxer), used by
 * Mp4EncoderRenderer where the device offers no AVC encoder (the JVM host, whose MediaCodec and
 * MediaMuxer shadows write no playable movie). It hands the frames to jcodec's pure-Java H.264
 * encoder and MP4 muxer (org.jcodec:jcodec), one sample per frame at the given frame rate, and, as
 * MediaMerger does on a device, adds the project's mixed sound: the audio file (M4A) is decoded with
 * the app's AudioDecoder and muxed as a 16-bit 22050 Hz mono PCM track that stops with the last frame.
 */
public class StandInMovieWriter implements Mp4EncoderRenderer.VideoSink {
    private final SeekableByteChannel channel;
    private final MP4Muxer muxer;
    private final MuxerTrack videoTrack;
    private final H264Encoder encoder = H264Encoder.createH264Encoder();
    private final File audioFile;
    private final int width, height, fps;
    private int frameNo;

    public StandInMovieWriter(File outputFile, File audioFile, int width, int height, int fps) throws IOException {
        this.audioFile = audioFile;
        this.width = width;
        this.height = height;
        this.fps = fps;
        channel = NIOUtils.writableChannel(outputFile);
        muxer = MP4Muxer.createMP4MuxerToChannel(channel);
        videoTrack = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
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
        Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
        ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(picture, yuv);
        VideoEncoder.EncodedFrame frame = encoder.encodeFrame(yuv, ByteBuffer.allocate(encoder.estimateBufferSize(yuv)));
        // The presentationTimeUs argument is ignored: each packet's time is its frame number over
        // fps, so frame 6 at 12 fps sits at 0.5 s whatever time was passed, whereas MediaMuxer
        // places each sample at the presentation time given with it.
        videoTrack.addFrame(Packet.createPacket(frame.getData(), frameNo, fps, 1, frameNo,
                frame.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        frameNo++;
    }

    @Override
    public void finish() throws IOException {
        if (audioFile != null && audioFile.exists()) {
            File pcm = File.createTempFile("standin", ".pcm", audioFile.getParentFile());
            new AudioDecoder().decodeToPcm(audioFile.getPath(), pcm.getPath());
            byte[] samples = Files.readAllBytes(pcm.toPath());
            pcm.delete();
            int length = (int)Math.min(samples.length, frameNo * 22050L / fps * 2);
            muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(22050)).addSamples(ByteBuffer.wrap(samples, 0, length));
        }
        muxer.finish();
        NIOUtils.closeQuietly(channel);
    }
}
