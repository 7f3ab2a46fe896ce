/*
 * Call setSource and any setters, then prepare, then start. prepare opens the extractor, builds a
 * decoder for the source format and an AAC encoder, and opens the muxer. start runs decoder input,
 * decoder output and encoder output in one loop on the calling thread. It holds one converted
 * buffer as pending until the encoder has taken all of it, and it ends when the encoder emits end
 * of stream or cancel is called. After a cancel, start releases everything itself; after a normal
 * finish, release is left to the caller.
 */
package app.audio.resample;

import app.audio.source.AudioSource;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Decodes the source's audio track, converts it to the set sample rate (at most two channels) and
 * encodes it as AAC into an MPEG-4 file. start() runs the whole loop before it returns.
 */
public class AudioEncoder {

	public enum EncoderMode { PARALLEL, SEQUENTIAL }

	public interface EncoderListener {
		void onProgress(double completion);
		void onComplete();
	}

	/**
	 * Each dequeue waits at most 5 ms, so the loop keeps cycling through its stages instead of
	 * blocking on one.
	 */
	private static final long TIMEOUT_US = 5000;

	private final String outputPath;
	private AudioSource source;
	private int sampleRate = 44100;
	private int bitRate = 128000;
	private EncoderMode mode = EncoderMode.PARALLEL;
	private EncoderListener listener;
	/**
	 * volatile, so a cancel() from another thread is seen by the loop in start.
	 */
	private volatile boolean cancelled = false;

	private MediaExtractor extractor;
	private MediaCodec decoder;
	private MediaCodec encoder;
	private MediaMuxer muxer;
	/**
	 * These start from the track format and are replaced if the decoder reports a different output
	 * format.
	 */
	private int inputRate;
	private int inputChannels;
	private int outputChannels;
	private long durationUs;
	private final Resampler resampler = new Resampler();

	public AudioEncoder(String outputPath) throws IOException {
		this.outputPath = outputPath;
	}

	public void setSource(AudioSource source) { this.source = source; }
	public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }
	public void setBitRate(int bitRate) { this.bitRate = bitRate; }
	public void setMode(EncoderMode mode) { this.mode = mode; }
	public void setListener(EncoderListener listener) { this.listener = listener; }

	public void cancel() {
		cancelled = true;
	}

	public void prepare() throws IOException {
		if (source == null) throw new IOException("No audio source.");
		extractor = source.openExtractor();
		MediaFormat format = source.getFormat();
		inputRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		inputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		// Output is capped at two channels, so a 6-channel source is encoded as stereo.
		outputChannels = Math.min(inputChannels, 2);
		// A missing duration leaves durationUs at 0, which suppresses progress reports until the
		// final one.
		durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
		decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
		decoder.configure(format, null, null, 0);
		MediaFormat outFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, outputChannels);
		outFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		outFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	public void start() throws IOException {
		decoder.start();
		encoder.start();
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		boolean inputDone = false;
		boolean decoderDone = false;
		boolean encoderDone = false;
		long writtenBytes = 0;
		int track = -1;
		ByteBuffer pending = null;
		boolean pendingEos = false;
		while (!encoderDone && !cancelled) {
			if (!inputDone) {
				int index = decoder.dequeueInputBuffer(TIMEOUT_US);
				if (index >= 0) {
					int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
					if (size < 0) {
						// A negative read size means the extractor is exhausted, so the decoder
						// gets an empty end-of-stream buffer.
						decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputDone = true;
					} else {
						long time = extractor.getSampleTime();
						decoder.queueInputBuffer(index, 0, size, time, 0);
						extractor.advance();
						// Progress follows the read position and is clamped to 1; 15 s into a 60 s
						// track reports 0.25.
						if (listener != null && durationUs > 0) listener.onProgress(Math.min(1.0, time / (double) durationUs));
					}
				}
			}
			// New decoder output is taken only when nothing is pending, so converted data is never
			// replaced before the encoder has consumed all of it.
			if (!decoderDone && pending == null) {
				int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
				if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat f = decoder.getOutputFormat();
					if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE)) inputRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) inputChannels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				} else if (index >= 0) {
					ByteBuffer out = decoder.getOutputBuffer(index);
					out.position(info.offset);
					out.limit(info.offset + info.size);
					// The slice limits the view to the valid region, and the samples are read as
					// little-endian 16-bit values.
					ShortBuffer samples = out.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
					ShortBuffer converted = resampler.resample(samples, inputRate, inputChannels, sampleRate, outputChannels);
					// Copying into pending lets the decoder's buffer be released at once.
					pending = ByteBuffer.allocate(converted.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN);
					pending.asShortBuffer().put(converted);
					pendingEos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
					decoder.releaseOutputBuffer(index, false);
					if (pendingEos) decoderDone = true;
				}
			}
			if (pending != null) {
				int index = encoder.dequeueInputBuffer(TIMEOUT_US);
				if (index >= 0) {
					ByteBuffer in = encoder.getInputBuffer(index);
					in.clear();
					// An encoder input buffer smaller than pending takes only part of it, and the
					// rest waits for a later pass.
					int size = Math.min(in.remaining(), pending.remaining());
					ByteBuffer chunk = pending.duplicate();
					chunk.limit(chunk.position() + size);
					in.put(chunk);
					pending.position(pending.position() + size);
					// Timestamps come from the bytes already queued rather than from decoder
					// times, so they stay continuous after rate conversion; the first chunk gets
					// 0.
					long time = PcmTimeUtil.bytesToMicros((int) writtenBytes, sampleRate, outputChannels);
					writtenBytes += size;
					// End of stream is flagged only on the chunk that empties the last decoded
					// buffer.
					boolean last = !pending.hasRemaining() && pendingEos;
					encoder.queueInputBuffer(index, 0, size, time, last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
					if (!pending.hasRemaining()) pending = null;
				}
			}
			int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
			// The track is added and the muxer started once, when the encoder first reports its
			// format.
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && track < 0) {
				track = muxer.addTrack(encoder.getOutputFormat());
				muxer.start();
			} else if (index >= 0) {
				ByteBuffer out = encoder.getOutputBuffer(index);
				// Codec-config buffers and empty buffers are not written as samples.
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
					// Covers data that arrives before any format-changed notice.
					if (track < 0) {
						track = muxer.addTrack(encoder.getOutputFormat());
						muxer.start();
					}
					out.position(info.offset);
					out.limit(info.offset + info.size);
					muxer.writeSampleData(track, out, info);
				}
				encoder.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) encoderDone = true;
			}
		}
		// The muxer is stopped only if a track was added and it was therefore started.
		if (track >= 0) muxer.stop();
		if (cancelled) {
			release();
			return;
		}
		if (listener != null) {
			listener.onProgress(1.0);
			listener.onComplete();
		}
	}

	public void release() {
		// Each release is guarded separately, so a failure in one does not skip the others.
		try { if (decoder != null) decoder.release(); } catch (Exception ignored) { }
		try { if (encoder != null) encoder.release(); } catch (Exception ignored) { }
		try { if (muxer != null) muxer.release(); } catch (Exception ignored) { }
		if (source != null) source.release();
		decoder = null;
		encoder = null;
		muxer = null;
	}
}
