/*
 * getOutputSize gives how many samples convert writes for a given input count and channel pair.
 */
package app.audio.convert;

import java.nio.ShortBuffer;

/**
 * Converts interleaved 16-bit samples between channel counts (1 or 2).
 */
public interface SampleConverter {
	int getOutputSize(int inputSize, int inputChannels, int outputChannels);
	void convert(ShortBuffer input, int inputChannels, ShortBuffer output, int outputChannels);
}
