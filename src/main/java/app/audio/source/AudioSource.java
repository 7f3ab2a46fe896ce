/*
 * start reads from the extractor, and prepare configures the decoder from the track format.
 */
package app.audio.source;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * An input for AudioEncoder: an extractor positioned on its audio track.
 */
public interface AudioSource {
	MediaExtractor openExtractor() throws IOException;
	MediaFormat getFormat();
	void release();
}
