/*
 * Works on float samples held in memory. The file path reads the whole input, runs the effect
 * chain, resamples for the speed change and only then writes, which is what allows the same file
 * for input and output. Each effect is a static function that returns a new array; normalize is
 * the exception and rescales in place. Several effects are chains of others. All time constants go
 * through ms(), so they assume the 22050 Hz rate. Echo, bounce and reverb add a tail that makes
 * the sound longer, and resampling changes the length by the inverse of the rate.
 */
package app.audio.effect;

import audio.PcmFileCodec;

import java.io.File;
import java.io.IOException;

/**
 * Applies one of the 21 sound effects (numbered as EffectSelectionView lists them) and a speed
 * change to 16-bit mono 22050 Hz PCM. The speed value runs from -1000 to 1000 and plays the sound
 * 2^(pitch/1000) times as fast, which moves its pitch too. In and out may be the same file.
 */
public class AudioEffectProcessor {

	public enum EffectFormat { PCM, WAV }

	private static final int RATE = 22050;

	public void applyEffect(File in, int effect, float pitch, EffectFormat outFormat, File out) throws IOException {
		PcmFileCodec codec = new PcmFileCodec();
		float[] s = codec.readFloats(in);
		s = applyEffect(s, effect);
		// Speeds within ±50 leave the sound as it is. Pitch 1000 gives rate 2, which halves the
		// length and raises the pitch an octave; -1000 gives 0.5.
		if (Math.abs(pitch) > 50.0f) s = resample(s, Math.pow(2, pitch / 1000.0));
		if (outFormat == EffectFormat.WAV) codec.writeWav(out, s);
		else codec.writeRaw(out, s);
	}

	// MARK: Effects

	public float[] applyEffect(float[] s, int effect) {
		// Effect numbers outside 1 to 20, including 0, return the input array itself rather than a
		// copy.
		switch (effect) {
			case 1: return comb(ring(s, 50), ms(10), 0.5f);                       // Robot
			case 2: return clip(bandPass(s, 300, 3000), 2f);                       // Radio
			case 3: return clip(bandPass(s, 500, 2500), 4f);                       // Walkie Talkie
			case 4: return echo(s, ms(250), 0.5f);                                 // Echo
			case 5: return vibrato(s, 1.5, ms(8));                                 // Mystery
			case 6: return echo(vibrato(s, 0.5, ms(5)), ms(400), 0.6f);            // Space
			case 7: return vibrato(ring(s, 400), 6, ms(3));                        // Alien
			case 8: return ring(crush(s, 2, 6), 60);                               // Electricity
			case 9: return comb(ring(s, 120), ms(5), 0.6f);                        // Android
			case 10: return resample(s, 0.7);                                      // Evil
			case 11: return crush(s, 8, 4);                                        // Broken
			case 12: return phaser(s);                                             // Phaser
			case 13: return comb(s, ms(30), 0.7f);                                 // Tunnel
			case 14: return clip(s, 8f);                                           // Distorted
			case 15: return clip(bandPass(ring(s, 30), 800, 2000), 6f);            // Traffic Control
			case 16: return gate(s, ms(60));                                       // Choppy
			case 17: return tremolo(resample(s, 0.6), 25);                         // Frog
			case 18: return reverb(s);                                             // Reverb
			case 19: return bounce(s);                                             // Bounce
			case 20: return reverse(s);                                            // Reverse
			default: return s;                                                     // None
		}
	}

	private static int ms(int millis) {
		// Integer division truncates; for example ms(250) = 22050 * 250 / 1000 = 5512 samples.
		return RATE * millis / 1000;
	}

	/** Multiplies by a sine carrier of the given frequency. */
	private static float[] ring(float[] s, double hz) {
		float[] o = new float[s.length];
		for (int i = 0; i < s.length; i++) o[i] = (float) (s[i] * Math.sin(2 * Math.PI * hz * i / RATE));
		return o;
	}

	private static float[] tremolo(float[] s, double hz) {
		float[] o = new float[s.length];
		// The gain swings between 0 and 1, so at 25 Hz the sound drops to silence 25 times a
		// second.
		for (int i = 0; i < s.length; i++) o[i] = (float) (s[i] * (0.5 + 0.5 * Math.sin(2 * Math.PI * hz * i / RATE)));
		return o;
	}

	/** Feedback comb filter. */
	private static float[] comb(float[] s, int delay, float feedback) {
		float[] o = new float[s.length];
		// Each output sample adds the output one delay earlier times the feedback, so a feedback
		// below 1 makes the repeats decay. Peaks can exceed 1, and normalize then scales them
		// back.
		for (int i = 0; i < s.length; i++) o[i] = s[i] + (i >= delay ? feedback * o[i - delay] : 0);
		return normalize(o);
	}

	/** Repeats of the sound after the delay, each quieter by the feedback; the sound grows by them. */
	private static float[] echo(float[] s, int delay, float feedback) {
		// The tail lasts until the repeats fall below 1% of the original. With feedback 0.5,
		// log(0.01)/log(0.5) ≈ 6.64, which rounds up to 7 delays. With feedback 0.6 it rounds up
		// to 10, so Space adds 10 * 8820 samples.
		int tail = (int) (delay * Math.ceil(Math.log(0.01) / Math.log(feedback)));
		float[] o = new float[s.length + tail];
		// Past the input's end the dry term is 0, so the tail holds only the fed-back repeats.
		for (int i = 0; i < o.length; i++) o[i] = (i < s.length ? s[i] : 0) + (i >= delay ? feedback * o[i - delay] : 0);
		return normalize(o);
	}

	private static float[] bounce(float[] s) {
		int[] delays = { ms(300), ms(500), ms(650), ms(750), ms(800) };
		// The output is extended by the longest delay, ms(800) = 17640 samples, so every delayed
		// copy fits.
		float[] o = new float[s.length + delays[delays.length - 1]];
		System.arraycopy(s, 0, o, 0, s.length);
		float gain = 0.6f;
		for (int d : delays) {
			for (int i = 0; i < s.length; i++) o[i + d] += gain * s[i];
			// The five reflections get gains of 0.6, 0.42, 0.294, 0.2058 and 0.14406.
			gain *= 0.7f;
		}
		return normalize(o);
	}

	private static float[] reverb(float[] s) {
		// Four parallel combs, each with 0.8 feedback, are averaged into wet. Wet is RATE samples,
		// one second, longer than the input so that it can hold the decay.
		int[] combs = { 1116, 1188, 1277, 1356 };
		float[] wet = new float[s.length + RATE];
		for (int d : combs) {
			float[] c = new float[wet.length];
			for (int i = 0; i < c.length; i++) c[i] = (i < s.length ? s[i] : 0) + (i >= d ? 0.8f * c[i - d] : 0);
			for (int i = 0; i < c.length; i++) wet[i] += c[i] / combs.length;
		}
		wet = allPass(allPass(wet, 225, 0.5f), 556, 0.5f);
		// Only the first s.length samples are mixed 60/40 with the dry sound; the tail after them
		// stays fully wet.
		for (int i = 0; i < s.length; i++) wet[i] = 0.6f * s[i] + 0.4f * wet[i];
		return normalize(wet);
	}

	private static float[] allPass(float[] s, int delay, float g) {
		float[] o = new float[s.length];
		for (int i = 0; i < s.length; i++) {
			float x = i >= delay ? s[i - delay] : 0;
			float y = i >= delay ? o[i - delay] : 0;
			// Until one full delay has passed, only the -g * s[i] term contributes.
			o[i] = -g * s[i] + x + g * y;
		}
		return o;
	}

	/** Reads the sound through a delay that swings with the given rate and depth. */
	private static float[] vibrato(float[] s, double hz, int depth) {
		float[] o = new float[s.length];
		for (int i = 0; i < s.length; i++) {
			// The read position lags i by between 0 and depth samples, so it never reads ahead.
			// Depth ms(8) = 176 swings the lag from 0 to 176 samples at 1.5 Hz.
			double pos = i - depth * (1 + Math.sin(2 * Math.PI * hz * i / RATE)) / 2;
			o[i] = sample(s, pos);
		}
		return o;
	}

	/** Four first-order all-pass stages whose corner sweeps at 0.5 Hz, mixed with the dry sound. */
	private static float[] phaser(float[] s) {
		float[] o = new float[s.length];
		float[] x1 = new float[4], y1 = new float[4];
		for (int i = 0; i < s.length; i++) {
			// The corner frequency sweeps from 400 Hz to 1600 Hz and back.
			double fc = 400 + 1200 * (1 + Math.sin(2 * Math.PI * 0.5 * i / RATE)) / 2;
			double t = Math.tan(Math.PI * fc / RATE);
			// a is the first-order all-pass coefficient for the corner; x1 and y1 keep each
			// stage's previous input and output from one sample to the next.
			float a = (float) ((t - 1) / (t + 1));
			float v = s[i];
			for (int k = 0; k < 4; k++) {
				float y = a * v + x1[k] - a * y1[k];
				x1[k] = v;
				y1[k] = y;
				v = y;
			}
			// Averaging the dry sound with the phase-shifted one cancels the frequencies that the
			// stages shift out of phase.
			o[i] = 0.5f * (s[i] + v);
		}
		return o;
	}

	/** One-pole high-pass at low, then one-pole low-pass at high. */
	private static float[] bandPass(float[] s, double low, double high) {
		float[] o = new float[s.length];
		// ah is the high-pass factor for the low corner, and al is the low-pass step for the high
		// corner. For example, high 3000 gives al = 1 - e^(-2π·3000/22050) ≈ 0.575.
		double ah = Math.exp(-2 * Math.PI * low / RATE), al = 1 - Math.exp(-2 * Math.PI * high / RATE);
		float prevIn = 0, hp = 0, lp = 0;
		for (int i = 0; i < s.length; i++) {
			hp = (float) (ah * (hp + s[i] - prevIn));
			prevIn = s[i];
			lp += (float) (al * (hp - lp));
			o[i] = lp;
		}
		return o;
	}

	/** Overdrive: tanh of the amplified sound. */
	private static float[] clip(float[] s, float drive) {
		float[] o = new float[s.length];
		// Dividing by tanh(drive) maps an input of ±1 back to ±1, so full scale stays full scale
		// while quieter parts are boosted.
		for (int i = 0; i < s.length; i++) o[i] = (float) (Math.tanh(drive * s[i]) / Math.tanh(drive));
		return o;
	}

	/** Holds every hold-th sample and keeps only the given bits. */
	private static float[] crush(float[] s, int hold, int bits) {
		float[] o = new float[s.length];
		// 6 bits gives 32 steps per unit, so each value snaps to a multiple of 1/32.
		float steps = (1 << (bits - 1));
		// i - i % hold is the first index of the current block, so every sample in a block takes
		// that block's first value; with hold 2, samples 4 and 5 both take sample 4.
		for (int i = 0; i < s.length; i++) o[i] = Math.round(s[i - i % hold] * steps) / steps;
		return o;
	}

	/** Silences every second slice of the given length. */
	private static float[] gate(float[] s, int slice) {
		float[] o = s.clone();
		// With slice ms(60) = 1323, samples 1323 to 2645, 3969 to 5291 and so on are zeroed.
		for (int i = 0; i < o.length; i++) if ((i / slice) % 2 == 1) o[i] = 0;
		return o;
	}

	private static float[] reverse(float[] s) {
		float[] o = new float[s.length];
		for (int i = 0; i < s.length; i++) o[i] = s[s.length - 1 - i];
		return o;
	}

	/** Plays the sound rate times as fast (linear interpolation). */
	public static float[] resample(float[] s, double rate) {
		// The length is the input length divided by rate, truncated. 22050 samples at rate 0.7
		// give 31500 samples, which makes the sound longer and lower.
		float[] o = new float[(int) (s.length / rate)];
		for (int i = 0; i < o.length; i++) o[i] = sample(s, i * rate);
		return o;
	}

	private static float sample(float[] s, double pos) {
		// Positions before the start, and an empty array, give silence.
		if (pos < 0 || s.length == 0) return 0;
		int i = (int) pos;
		// The last sample has no neighbour to blend with, so it is returned as it is; positions
		// past the end give 0.
		if (i >= s.length - 1) return i < s.length ? s[i] : 0;
		float f = (float) (pos - i);
		// For example, pos 2.25 between 0.4 and 0.8 gives 0.4 + 0.4 * 0.25 = 0.5.
		return s[i] + (s[i + 1] - s[i]) * f;
	}

	/** Scales down only when a sample leaves [-1, 1]. */
	private static float[] normalize(float[] s) {
		// Dividing by the peak puts the loudest sample exactly at ±1.
		float max = 1f;
		for (float v : s) max = Math.max(max, Math.abs(v));
		if (max > 1f) for (int i = 0; i < s.length; i++) s[i] /= max;
		return s;
	}
}
