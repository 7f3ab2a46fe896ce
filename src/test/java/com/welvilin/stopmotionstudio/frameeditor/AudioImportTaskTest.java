/*
 * Follows one sound clip from import to the playback mix. A one-second 441 Hz tone at 22,050 Hz is
 * written as a WAV file and imported as m4a. The clip is then put on frame 12 of a twenty-frame
 * project at 10 fps, with a trim and a fade, and an AudioController is prepared for playback. The
 * mix it writes is compared sample by sample with the tone. The ShadowFileMediaExtractor shadow
 * supplies the file decoding under Robolectric.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import app.core.FileManager;
import app.core.PreferenceStore;
import app.project.Frame;
import app.project.Project;
import audio.AudioClip;
import audio.AudioController;
import audio.AudioFileInspector;
import audio.ShadowFileMediaExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileMediaExtractor.class)
public class AudioImportTaskTest {

	@Test
	public void importedClipIsMixedAtItsFrameTrimmedAndFaded() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		FileManager.getInstance().init(context);
		PreferenceStore.getInstance().init(context);
		short[] tone = new short[22050];
		// 441 Hz at 22,050 samples a second gives exactly 50 samples per cycle. An amplitude of
		// 8000 stays well inside the short range.
		for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 441 * i / 22050.0));
		File wav = new File(context.getCacheDir(), "song.wav");
		ShadowFileMediaExtractor.writeWav(wav, tone, 22050);

		// job 83: a WAV is decoded and transcoded to song.m4a, which holds the same sound
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A plain activity is enough as the task's host; importAudio returns the Uri of the
		// converted file.
		AudioImportTask task = new AudioImportTask(activity);
		Uri imported = task.importAudio(Uri.fromFile(wav));
		assertNotNull(imported);
		File m4a = new File(imported.getPath());
		// Only the extension changes on import: song.wav becomes song.m4a.
		assertEquals("song.m4a", m4a.getName());

		// the clip is copied into the project and put on a frame (as addAudioToFrame does), then
		// trimmed to 200..800 ms with a 200 ms fade-in (as TrimFadeView does)
		Project project = new Project(Project.generateFolderPath("Mix"));
		project.create();
		// At 10 fps a frame lasts 100 ms, the basis of the 2205-sample step used below.
		project.setFrameRate(10);
		List<Frame> frames = new ArrayList<>();
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			frames.add(new Frame(Frame.FrameType.FrameTypeImage));
			indexes.add(i);
		}
		// All twenty frames are inserted in one call, at indexes 0 to 19.
		project.getFrameList().insertFrames(frames, indexes);
		Frame frame = frames.get(12);
		// The m4a is copied into the project under its own name, the file name the clip then
		// refers to.
		project.addFile(m4a, m4a.getName());
		AudioClip clip = new AudioClip("song", m4a.getName(), 0, AudioClip.ClipType.SoundEffect);
		// Start 200 ms and stop 800 ms keep 600 ms of the tone, which is six frames or 13,230
		// samples.
		clip.setStart(200);
		clip.setStop(800);
		clip.setFadeIn(200);
		frame.setAudio(clip);

		// job 62: play prepares the mix (audiocache/audio.wav) for the media player
		File out = new File(new AudioFileInspector().getCacheDirectory(), "audio.wav");
		// The media player shadow is given a 4000 ms duration for the mix path, so the player can
		// prepare that file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(out.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
		AudioController controller = new AudioController();
		controller.setup(project, context);
		boolean[] prepared = new boolean[1];
		controller.setPrepareListener(new AudioController.PrepareListener() {
			public void onPrepared() { prepared[0] = true; }
			public void onCancelled() { }
		});
		controller.prepare(activity);
		// Preparation runs off the main thread, so the loop alternates idling the looper with a 10
		// ms sleep, for about 5 s at most.
		for (int i = 0; i < 500 && !prepared[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(prepared[0]);
		assertFalse(controller.needsPreparation());
		// 44 is the size of the canonical WAV header, skipped before the samples are read.
		short[] mix = ShadowFileMediaExtractor.readSamples(out, 44);

		// at 10 fps each frame lasts 100 ms = 2205 samples
		int at = project.getSequence().getFrames().indexOf(frame) * 2205;
		// The clip must start at the frame's position in the sequence times 2205 samples, with
		// silence before it. For frame 12 that is sample 26,460.
		for (int i = 0; i < at; i++) assertEquals(0, mix[i]);
		for (int i = 0; i < 6 * 2205; i++) {
			// The trim start of 200 ms is sample 4410 of the tone. The test expects half gain over
			// the first 2205 samples and full gain after them.
			float gain = i < 2205 ? 0.5f : 1f;
			assertEquals("sample " + i, (short) (tone[4410 + i] * gain), mix[at + i]);
		}
		// After the six frames of clip, the rest of the mix must be silent.
		for (int i = at + 6 * 2205; i < mix.length; i++) assertEquals(0, mix[i]);
	}
}
