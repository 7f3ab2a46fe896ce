/*
 * Background task that gets a clip's PCM from a mixer bound to the project, renders the clip's
 * effect and pitch into a WAV in the audio cache, and reports the file. start passes its data to
 * execute; doInBackground yields the WAV or null, and onPostExecute forwards it to the listener
 * unless the task was cancelled. Failures are logged and stored in error, leaving a null result,
 * and cancelling also cancels the mixer.
 */
package media;

import app.audio.effect.AudioEffectProcessor;
import app.core.Cancellable;
import app.core.DebugLog;
import app.project.Project;
import app.ui.dialogs.ImportTask;

import audio.AudioClip;
import audio.AudioFileHelper;
import audio.AudioMixer;

import android.app.Activity;

import java.io.File;

/**
 * Prepares a frame's clip for the audio editor's play button: decodes it to PCM in the audio
 * cache (again when freshDecode is set), applies its effect and speed, and hands over a WAV file
 * (null on failure or cancel).
 */
public class AudioExtraction extends ImportTask {

	public interface CompletionListener {
		void onComplete(File file);
	}

	private final Project project;
	private final AudioClip clip;
	private final boolean freshDecode;
	private final AudioMixer mixer = new AudioMixer();
	private CompletionListener listener;

	public AudioExtraction(Activity activity, Project project, AudioClip clip, boolean freshDecode) {
		super(activity, "AudioExtraction");
		this.project = project;
		this.clip = clip;
		this.freshDecode = freshDecode;
	}

	public void setCompletionListener(CompletionListener listener) {
		this.listener = listener;
	}

	public Cancellable start(Object data) {
		return execute(data);
	}

	@Override
	protected Object doInBackground(Object data) {
		try {
			mixer.setTimeline(project);
			File pcm = mixer.toPcm(clip, freshDecode);
			// Checked between the two long steps, so a cancel during decoding skips the effect
			// render.
			if (isCancelled()) return null;
			// Every run uses the same file name in the cache path, so a later run writes to the
			// same path.
			File wav = new File(new AudioFileHelper().getCachePath(), "extract.wav");
			new AudioEffectProcessor().applyEffect(pcm, clip.getEffect(), clip.getPitch(), AudioEffectProcessor.EffectFormat.WAV, wav);
			// A cancel arriving during the render still yields null, even if the WAV was written.
			return isCancelled() ? null : wav;
		} catch (Exception e) {
			DebugLog.logException(e);
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// The listener is optional and never hears from a cancelled task; after a failure it
		// receives null.
		if (!isCancelled() && listener != null) listener.onComplete((File) result);
	}

	@Override
	public void onCancel() {
		// The mixer is cancelled as well, because the task's own flag is only checked between
		// steps.
		mixer.cancel();
		super.onCancel();
	}
}
