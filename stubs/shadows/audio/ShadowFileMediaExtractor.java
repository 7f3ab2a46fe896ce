package audio;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's media parser (Robolectric's extractor only plays tracks registered
 * in advance): reads the file it is given. A RIFF/WAVE file is one "audio/raw" track; any other
 * file is what Robolectric's MediaMuxer wrote from Robolectric's pass-through AAC codec, i.e. the
 * 16-bit 22050 Hz mono samples the app encoded, reported as an "audio/mp4a-latm" track.
 */
@Implements(MediaExtractor.class)
public class ShadowFileMediaExtractor extends ShadowMediaExtractor {

	@Implementation
	@Override
	protected void setDataSource(String path) {
		try {
			// A file that cannot be read is ignored here, where a device's setDataSource throws
			// IOException.
			register(DataSource.toDataSource(path), Files.readAllBytes(new File(path).toPath()));
		} catch (IOException ignored) {
		}
		super.setDataSource(path);
	}

	@Implementation
	@Override
	protected void setDataSource(FileDescriptor fd) {
		try {
			FileChannel channel = new FileInputStream(fd).getChannel();
			ByteBuffer data = ByteBuffer.allocate((int) channel.size());
			channel.read(data, 0);
			register(DataSource.toDataSource(fd), data.array());
		} catch (IOException ignored) {
		}
		super.setDataSource(fd);
	}

	private static void register(DataSource source, byte[] bytes) {
		String mime = "audio/mp4a-latm";
		int rate = 22050, channels = 1, offset = 0, length = bytes.length;
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		if (length >= 44 && new String(bytes, 0, 4).equals("RIFF")) {
			mime = "audio/raw";
			channels = b.getShort(22);
			rate = b.getInt(24);
			for (int pos = 12; pos + 8 <= length; pos += 8 + b.getInt(pos + 4)) {
				if (new String(bytes, pos, 4).equals("data")) {
					offset = pos + 8;
					length = Math.min(b.getInt(pos + 4), bytes.length - offset);
					break;
				}
			}
		}
		byte[] samples = new byte[length];
		System.arraycopy(bytes, offset, samples, 0, length);
		MediaFormat format = MediaFormat.createAudioFormat(mime, rate, channels);
		// The duration is computed as if the bytes were 16-bit PCM, even for the mp4a-latm track,
		// where a device reads it from the container; e.g. 44100 bytes, mono at 22050 Hz, give
		// 1000000 microseconds.
		format.setLong(MediaFormat.KEY_DURATION, length / 2L / channels * 1000000L / rate);
		ShadowMediaExtractor.addTrack(source, format, samples);
	}

	/** A 16-bit mono WAV file of the given samples. */
	public static void writeWav(File file, short[] samples, int rate) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(samples.length * 2);
		for (short s : samples) b.putShort(s);
		Files.write(file.toPath(), b.array());
	}

	/** The 16-bit little-endian samples of a file, after skipping the given header bytes. */
	public static short[] readSamples(File file, int skip) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		b.position(skip);
		short[] s = new short[b.remaining() / 2];
		b.asShortBuffer().get(s);
		return s;
	}
}
