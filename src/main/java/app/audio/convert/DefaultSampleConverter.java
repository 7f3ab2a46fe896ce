/*
 * Converts with plain loops over the buffers. Reads start at the input's position, writes start at
 * the output's position, and both positions advance.
 */
package app.audio.convert;

import java.nio.ShortBuffer;

/**
 * Mono to stereo copies each sample to both channels; stereo to mono averages the pair.
 */
public class DefaultSampleConverter implements SampleConverter {

	@Override
	public int getOutputSize(int inputSize, int inputChannels, int outputChannels) {
		// Divides before it multiplies, so 1001 stereo samples to mono gives 1001 / 2 * 1 = 500.
		return inputSize / inputChannels * outputChannels;
	}

	@Override
	public void convert(ShortBuffer input, int inputChannels, ShortBuffer output, int outputChannels) {
		if (inputChannels == outputChannels) {
			output.put(input);
		} else if (inputChannels == 1) {
			while (input.hasRemaining()) {
				short s = input.get();
				output.put(s);
				output.put(s);
			}
		} else {
			// A lone trailing sample is left unread.
			while (input.remaining() >= 2) {
				// The sum is an int, so two values of 32767 cannot overflow: 65534 / 2 = 32767.
				output.put((short) ((input.get() + input.get()) / 2));
			}
		}
	}
}
