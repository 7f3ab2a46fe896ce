/*
 * A SoundPool that plays a sample only after its load has finished, at a volume matching the
 * current music stream level. The constructor registers a load listener that records each finished
 * sample id, whatever its status. playSound checks that record before playing.
 */
package app.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashSet;
import java.util.Set;

public class SoundPlayer extends SoundPool {

	private Set loadedSounds;
	private Context context;

	public SoundPlayer(int maxStreams, Context context) {
		this(maxStreams, AudioManager.STREAM_MUSIC, 0, context);
	}

	public void playSound(int soundId){
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// E.g. a music volume of 7 out of a maximum of 15 plays at about 0.47 on both channels.
		float volume = actualVolume / maxVolume;

		if (loadedSounds.contains(soundId))
			play(soundId, volume, volume, 1, 0, 1f);
	}


	public SoundPlayer(int maxStreams, int streamType, int srcQuality, Context context) {
		super(maxStreams, streamType, srcQuality);
		this.context = context;

		loadedSounds = new HashSet();
		this.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			@Override public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				loadedSounds.add(sampleId);
			}
		});
	}


}
