/*
 * Converts between microsecond durations and 16-bit PCM sizes at two bytes per sample per channel,
 * truncating time from bytes and rounding bytes up from time.
 */
package app.audio.resample;

public abstract class PcmTimeUtil {
    public static long bytesToMicros(int bytes, int sampleRate, int channels) {
        // For example, 176400 bytes at 44100 Hz stereo gives 176400000000 / 176400 = 1000000 µs.
        return (((long) bytes) * 1000000) / ((long) (sampleRate * 2 * channels));
    }

    public static long samplesToMicros(int samples, int sampleRate, int channels) {
        return bytesToMicros(samples * 2, sampleRate, channels);
    }

    public static int microsToBytes(long micros, int sampleRate, int channels) {
        return (int) Math.ceil((((double) micros) * ((double) (sampleRate * 2 * channels))) / 1000000.0d);
    }

    public static int microsToSamples(long micros, int sampleRate, int channels) {
        return microsToBytes(micros, sampleRate, channels) / 2;
    }
}
