package audiorecorder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import android.media.MediaRecorder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the device microphone under Robolectric (not app code): Robolectric's recorder
 * writes no file, so on stop this one writes the sound in front of the microphone (sound, 16-bit
 * samples) to the recorder's output file.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
	public static short[] sound;

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		// Raw samples with no container header, unlike a device recorder, which writes its chosen
		// output format.
		ByteBuffer b = ByteBuffer.allocate(sound.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (short s : sound) b.putShort(s);
		try {
			Files.write(new File(getOutputPath()).toPath(), b.array());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
