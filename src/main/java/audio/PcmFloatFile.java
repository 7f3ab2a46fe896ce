/*
 * Converts between headerless 16-bit little-endian mono PCM files and float arrays scaled to about
 * -1 to 1. writePcm writes the samples alone, and writeWav prefixes them with a 22050 Hz mono WAV
 * header from AudioMuxer. A ProgressListener, when set, receives percentages as samples are read
 * or written.
 */
package audio;

import app.core.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PcmFloatFile {

	private ProgressListener listener;

	private void writeFloatPcm(final File file, final float[] data, final boolean headers) throws IOException {
		// Each sample takes two bytes, and this length goes into the header as the data size.
		long totalAudioLen = data.length * 2L;

		try (OutputStream outputStream = new FileOutputStream(file, false)) {
			// total fileSize = dataSize + 44-byte-(4*11) header minus 4*2 bytes
			// (ChunkID and ChunkSize are not counted in total size)
			int channels = 1;

			if (headers) {
				AudioMuxer.writeWavHeader(outputStream, totalAudioLen, 22050, 1, 16);
			}

			int totalWritten = 0;

			for (float value : data) {
				// Each value is scaled by 32767 and truncated, so 0.5 becomes 16383, which is
				// written low byte first.
				int intValue = (int) (value * Short.MAX_VALUE);

				totalWritten += channels;
				// Progress is reported each time another tenth of the samples has been written.
				// Math.max keeps the divisor at least 1 for arrays shorter than ten.
				if (totalWritten % Math.max(1, data.length / 10) == 0) {
					int percent = (int) ((float) totalWritten / (float) data.length * 100);
					reportProgress(percent);
				}

				byte outputByte1 = (byte) (intValue & 0xFF);
				byte outputByte2 = (byte) (intValue >> 8 & 0xFF);
				byte[] output = { outputByte1, outputByte2 };
				outputStream.write(output);
			}

			outputStream.flush();
		}
	}

	private void reportProgress(final int percent) {
		if (this.listener != null) {
			this.listener.onProgress(percent);
		}
	}

	public float[] readFloatPcm(final File file) throws IOException {

		byte[] input = new byte[2];
		// The array is sized for headerless PCM, with one float per two bytes of the file.
		float[] output = new float[(int) (file.length() / 2)];

		try (InputStream inputStream = new FileInputStream(file)) {

			int counter = 0;
			int bytesRead = 0;

			// Reading stops at end of file or at any read that returns fewer than two bytes.
			while ((bytesRead = inputStream.read(input)) == 2) {

				short value = (short) (input[1] & 0xFF);
				value <<= 8;
				value |= input[0] & 0xFF;

				counter += 1;
				// Dividing by 32767 maps 16383 back to about 0.49997 and -32768 to slightly below
				// -1.
				float fValue = (value * (1f / (float) Short.MAX_VALUE));
				output[counter - 1] = fValue;

				if (counter % Math.max(1, file.length() / 10) == 0) {
					int percent = (int) (((float) counter / (float) file.length()) * 0.5f * 100);
					reportProgress(percent);
				}

			}
		}

		return output;
	}

	public void writePcm(final File file, final float[] data) throws IOException {
		this.writeFloatPcm(file, data, false);
	}

	public void writeWav(final File file, final float[] data) throws IOException {
		this.writeFloatPcm(file, data, true);
	}

	public void setProgressListener(final ProgressListener listener) {
		this.listener = listener;
	}
}
