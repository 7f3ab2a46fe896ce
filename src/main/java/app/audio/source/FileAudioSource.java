/*
 * Both constructors set the data source and select the first track whose MIME type starts with
 * audio/, keeping that track's format. openExtractor returns this same extractor every time, not a
 * fresh one.
 */
package app.audio.source;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Reads the first audio track of a file, given by path or by descriptor.
 */
public class FileAudioSource implements AudioSource {
	private final MediaExtractor extractor = new MediaExtractor();
	private MediaFormat format;

	public FileAudioSource(String path) throws IOException {
		extractor.setDataSource(path);
		selectTrack();
	}

	public FileAudioSource(FileDescriptor descriptor) throws IOException {
		extractor.setDataSource(descriptor);
		selectTrack();
	}

	private void selectTrack() throws IOException {
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			MediaFormat f = extractor.getTrackFormat(i);
			String mime = f.getString(MediaFormat.KEY_MIME);
			if (mime != null && mime.startsWith("audio/")) {
				extractor.selectTrack(i);
				format = f;
				return;
			}
		}
		// When there is no audio track, the extractor is released before the throw, because the
		// failed constructor leaves no object for a caller to release.
		extractor.release();
		throw new IOException("File contains no audio track");
	}

	@Override
	public MediaExtractor openExtractor() {
		return extractor;
	}

	@Override
	public MediaFormat getFormat() {
		return format;
	}

	@Override
	public void release() {
		// Releases the one extractor that openExtractor hands out.
		extractor.release();
	}
}
