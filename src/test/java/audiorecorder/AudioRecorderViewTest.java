/*
 * Checks that the voice-over recorder records from the shadowed microphone and ends a take
 * cleanly. recordingView builds an activity and the view, grants the record permission and gives
 * the microphone four samples. It also adds a listener that logs each callback into events,
 * presses toggleFour, and lets the main looper run five seconds past the countdown. Each test then
 * ends the take its own way: a second press of toggleFour, or onConfirm. It reads the file back
 * through ShadowFileMediaExtractor and compares the samples.
 */
package audiorecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.MediaRecorder;

import app.core.FileManager;
import audio.ShadowFileMediaExtractor;

import com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor.AudioEditorView;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicrophone.class)
public class AudioRecorderViewTest {

	/**
	 * JUnit makes a new test instance for each test method, so this log starts empty in every
	 * test; the listener appends "play", "stop" and "move <ms>" in call order.
	 */
	private final List<String> events = new ArrayList<>();

	/** A recorder view on a microphone that hears a few samples, with its record button pressed. */
	private AudioRecorderView recordingView() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FileManager.getInstance().init(activity.getApplication());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowMicrophone.sound = new short[] {100, -200, 300, -400};
		// The third argument comes back in the listener's move callback: stopping reports "move
		// 1500".
		AudioRecorderView view = new AudioRecorderView(activity, null, 1500);
		// Both toggle fields are filled before createTabView, and toggleFour is the button the
		// tests press to start and to stop.
		view.toggleThree = new CAToggleButton(activity, null);
		view.toggleFour = new CAToggleButton(activity, null);
		view.setCAAudioRecorderListener(new AudioEditorView.AudioEditorListener() {
			public void onPlay() { events.add("play"); }
			public void onStop() { events.add("stop"); }
			public void onMovePlayhead(int timeIndex) { events.add("move " + timeIndex); }
		});
		view.createTabView(0);

		view.toggleFour.performClick();             // record: countdown, then the frames play
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return view;
	}

	@Test
	public void voiceOverRecordsAfterCountdownInStepWithTheFrames() throws Exception {
		AudioRecorderView view = recordingView();
		assertEquals(List.of("play"), events);
		// After stop the log must show one onStop, then the playhead moved back to the 1500 given
		// at construction.
		view.toggleFour.performClick();             // stop: back to the frame's start
		assertEquals(List.of("play", "stop", "move 1500"), events);

		File recording = view.getRecordedAudioFile();
		assertNotNull(recording);
		assertArrayEquals(ShadowMicrophone.sound, ShadowFileMediaExtractor.readSamples(recording, 0));
	}

	@Test
	public void confirmingWhileRecordingKeepsTheTake() throws Exception {
		AudioRecorderView view = recordingView();
		// onConfirm is called while the take is still running, with no stop press before it.
		view.onConfirm();

		File recording = view.getRecordedAudioFile();
		assertNotNull(recording);
		assertArrayEquals(ShadowMicrophone.sound, ShadowFileMediaExtractor.readSamples(recording, 0));
	}
}
