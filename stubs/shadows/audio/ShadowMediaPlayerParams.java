package audio;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the device's media player playback parameters under Robolectric (not app code):
 * Robolectric's player returns null for getPlaybackParams, where a device returns the player's
 * current ones; this one keeps the params set (speed and pitch 1 until then) and returns them.
 */
@Implements(MediaPlayer.class)
public class ShadowMediaPlayerParams extends ShadowMediaPlayer {
	private PlaybackParams params = new PlaybackParams();

	@Implementation
	protected PlaybackParams getPlaybackParams() {
		return params;
	}

	@Implementation
	protected void setPlaybackParams(PlaybackParams params) {
		// Kept as given with no check; a device rejects params it cannot support.
		this.params = params;
	}
}
