/*
 * Reads input by absolute index from its starting position, writes output in order, and then marks
 * the input as fully read.
 */
package app.audio.mix;

import java.nio.ShortBuffer;

/**
 * Linear interpolation between neighbouring frames; equal rates copy the samples.
 */
public class DefaultChannelMixer implements ChannelMixer {

	@Override
	public void resample(ShortBuffer input, int inputSampleRate, ShortBuffer output, int outputSampleRate, int channels) {
		if (inputSampleRate == outputSampleRate) {
			output.put(input);
			return;
		}
		int base = input.position();
		int frames = input.remaining() / channels;
		// 1000 frames taken from 44100 Hz to 22050 Hz give 500 output frames. The long arithmetic
		// keeps the product from overflowing int.
		long outFrames = (long) frames * outputSampleRate / inputSampleRate;
		// Stops early when the output has no room left for a whole frame.
		for (long i = 0; i < outFrames && output.remaining() >= channels; i++) {
			double pos = (double) i * inputSampleRate / outputSampleRate;
			int index = (int) pos;
			double frac = pos - index;
			// The last frame is blended with itself because it has no successor.
			int next = Math.min(index + 1, frames - 1);
			for (int c = 0; c < channels; c++) {
				short a = input.get(base + index * channels + c);
				short b = input.get(base + next * channels + c);
				output.put((short) Math.round(a + (b - a) * frac));
			}
		}
		input.position(input.limit());
	}
}
