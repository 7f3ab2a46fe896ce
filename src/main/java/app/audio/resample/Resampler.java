/*
 * Changes the channel layout and then the sample rate of a buffer of 16-bit samples in two stages.
 * The sample converter writes the input, laid out for the output channel count, into a fresh
 * direct buffer. The channel mixer then rate-converts that into a second buffer sized from the
 * rate ratio. Only 1 or 2 channels are accepted on either side, and anything else throws before
 * any buffer is allocated.
 */
package app.audio.resample;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import app.audio.convert.SampleConverter;
import app.audio.convert.DefaultSampleConverter;

import app.audio.mix.ChannelMixer;
import app.audio.mix.DefaultChannelMixer;

public class Resampler {
    private final ChannelMixer channelMixer = new DefaultChannelMixer();
    private final SampleConverter channelConverter = new DefaultSampleConverter();

    private void checkChannelCounts(int inputChannels, int outputChannels) {
        if (inputChannels != 1 && inputChannels != 2) {
            throw new UnsupportedOperationException("Input channel count (" + inputChannels + ") not supported.");
        } else if (outputChannels != 1 && outputChannels != 2) {
            throw new UnsupportedOperationException("Output channel count (" + outputChannels + ") not supported.");
        }
    }

    private ShortBuffer allocateShortBuffer(int capacity) {
        // The backing store is capacity*2 bytes in native byte order, viewed as shorts, so
        // capacity counts samples rather than bytes.
        ShortBuffer buffer = ByteBuffer.allocateDirect(capacity * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.clear();
        buffer.limit(capacity);
        return buffer;
    }

    // Converts the channel layout first, then changes the sample rate.
    public ShortBuffer resample(ShortBuffer shortBuffer, int inputSampleRate, int inputChannels, int outputSampleRate, int outputChannels) {
        checkChannelCounts(inputChannels, outputChannels);
        int remaining = shortBuffer.remaining();
        int convertedSize = this.channelConverter.getOutputSize(remaining, inputChannels, outputChannels);
        ShortBuffer converted = allocateShortBuffer(convertedSize);
        this.channelConverter.convert(shortBuffer, inputChannels, converted, outputChannels);
        // Rewinding lets the mixer read the converted samples from the start.
        converted.rewind();
        // Output capacity is the converted size scaled by the output/input rate plus 10 shorts of
        // slack; e.g. 1000 shorts from 44100 to 48000 Hz gives ceil(1088.4) + 10 = 1099.
        ShortBuffer output = allocateShortBuffer((int) Math.ceil((((double) convertedSize) * ((double) outputSampleRate)) / ((double) inputSampleRate)) + 10);
        this.channelMixer.resample(converted, inputSampleRate, output, outputSampleRate, outputChannels);
        // Setting the limit to the current position and then rewinding makes the returned buffer
        // span only what lies before the mixer's final position.
        output.limit(output.position());
        output.rewind();
        return output;
    }
}
