/*
 * Checks AudioEffectProcessor on raw sample files that it reads and then overwrites in place. A
 * ramp must come back reversed, a single click must gain decaying repeats, and a speed change must
 * halve the sample count. The pcm helper writes the samples as headerless little-endian 16-bit
 * data into a temporary file.
 */
package app.audio.effect;

import static org.junit.Assert.assertEquals;

import audio.ShadowFileMediaExtractor;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioEffectProcessorTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private File pcm(short[] samples) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (short s : samples) b.putShort(s);
		File file = folder.newFile();
		Files.write(file.toPath(), b.array());
		return file;
	}

	@Test
	public void reverseEchoAndSpeedChangeTheSamplesAsNamed() throws Exception {
		short[] ramp = new short[1000];
		for (int i = 0; i < ramp.length; i++) ramp[i] = (short) (i * 10);
		File file = pcm(ramp);
		new AudioEffectProcessor().applyEffect(file, 20, 0, AudioEffectProcessor.EffectFormat.PCM, file);
		// The offset passed to readSamples is 0 for PCM output and 44 for WAV output.
		short[] reversed = ShadowFileMediaExtractor.readSamples(file, 0);
		for (int i = 0; i < ramp.length; i++) assertEquals(ramp[ramp.length - 1 - i], reversed[i], 1);

		short[] click = new short[22050];
		click[0] = 16000;
		file = pcm(click);
		new AudioEffectProcessor().applyEffect(file, 4, 0, AudioEffectProcessor.EffectFormat.WAV, file);
		short[] echo = ShadowFileMediaExtractor.readSamples(file, 44);
		int delay = 22050 / 4;  // Echo repeats after 250 ms at half the level
		assertEquals(16000, echo[0], 1);
		assertEquals(8000, echo[delay], 1);
		assertEquals(4000, echo[2 * delay], 1);
		// Halfway between the click and its first repeat, the track must stay exactly silent.
		assertEquals(0, echo[delay / 2]);

		file = pcm(ramp);
		new AudioEffectProcessor().applyEffect(file, 0, 1000, AudioEffectProcessor.EffectFormat.PCM, file);
		short[] fast = ShadowFileMediaExtractor.readSamples(file, 0);
		assertEquals(500, fast.length);  // speed +1000 plays twice as fast
		// Output sample i matches input sample 2i, so output 200 carries input 400.
		assertEquals(ramp[400], fast[200], 1);
	}
}
