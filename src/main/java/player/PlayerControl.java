/*
 * Playback contract; play does nothing by default, so only stop and the time accessors must be
 * implemented.
 */
package player;

/**
 * A player that PlaybackController drives in step with the frames; times are in milliseconds.
 */
public interface PlayerControl {
	default void play() {}
	void stop();
	int getCurrentTimeIndex();
	void setCurrentTimeIndex(int timeIndex);
}
