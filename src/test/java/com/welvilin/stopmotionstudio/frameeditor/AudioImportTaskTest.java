package com.welvilin.stopmotionstudio.frameeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import app.core.FileManager;
import app.core.PreferenceStore;
import app.project.Frame;
import app.project.Project;
import audio.AudioClip;
import audio.AudioMixer;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileMediaExtractor.class)
public class AudioImportTaskTest {

	@Test
	public void importedClipIsMixedAtItsFrameTrimmedAndFaded() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		FileManager.getInstance().init(context);
		PreferenceStore.getInstance().init(context);
		short[] tone = new short[22050];
		for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 441 * i / 22050.0));
		File wav = new File(context.getCacheDir(), "song.wav");
		ShadowFileMediaExtractor.writeWav(wav, tone, 22050);

		// job 83: a WAV is decoded and transcoded to song.m4a, which holds the same sound
		AudioImportTask task = new AudioImportTask(Robolectric.buildActivity(Activity.class).get());
		Uri imported = task.importAudio(Uri.fromFile(wav));
		assertNotNull(imported);
		File m4a = new File(imported.getPath());
		assertEquals("song.m4a", m4a.getName());

		// the clip is copied into the project and put on a frame (as addAudioToFrame does), then
		// trimmed to 200..800 ms with a 200 ms fade-in (as TrimFadeView does)
		Project project = new Project(Project.generateFolderPath("Mix"));
		project.create();
		project.setFrameRate(10);
		List<Frame> frames = new ArrayList<>();
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			frames.add(new Frame(Frame.FrameType.FrameTypeImage));
			indexes.add(i);
		}
		project.getFrameList().insertFrames(frames, indexes);
		Frame frame = frames.get(12);
		project.addFile(m4a, m4a.getName());
		AudioClip clip = new AudioClip("song", m4a.getName(), 0, AudioClip.ClipType.SoundEffect);
		clip.setStart(200);
		clip.setStop(800);
		clip.setFadeIn(200);
		frame.setAudio(clip);

		// job 62: the playback mix
		AudioMixer mixer = new AudioMixer();
		mixer.setTimeline(project);
		File out = new File(context.getCacheDir(), "audio.wav");
		mixer.setOutputFile(out);
		assertTrue(mixer.mix());
		short[] mix = ShadowFileMediaExtractor.readSamples(out, 44);

		// at 10 fps each frame lasts 100 ms = 2205 samples
		int at = project.getSequence().getFrames().indexOf(frame) * 2205;
		for (int i = 0; i < at; i++) assertEquals(0, mix[i]);
		for (int i = 0; i < 6 * 2205; i++) {
			float gain = i < 2205 ? 0.5f : 1f;
			assertEquals("sample " + i, (short) (tone[4410 + i] * gain), mix[at + i]);
		}
		for (int i = at + 6 * 2205; i < mix.length; i++) assertEquals(0, mix[i]);
	}
}
