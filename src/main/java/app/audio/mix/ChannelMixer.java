/*
 * The channel count keeps frames aligned while the rate changes.
 */
package app.audio.mix;

import java.nio.ShortBuffer;

/**
 * Changes the sample rate of interleaved 16-bit samples.
 */
public interface ChannelMixer {
	void resample(ShortBuffer input, int inputSampleRate, ShortBuffer output, int outputSampleRate, int channels);
}
