/*
 * Encodes audio from a file path or a file descriptor into a target file with AudioEncoder at
 * 22050 Hz and 128 kbps in PARALLEL mode. Both entry points wrap the input in a FileAudioSource
 * and pass it to encode. encode configures the encoder, broadcasts its progress locally, releases
 * it when it completes, and keeps it so that onCancel can cancel it.
 */
package audio;

import app.core.ContextHolder;
import app.core.DebugLog;
import app.core.LocalBroadcaster;
import app.audio.resample.AudioEncoder;
import app.audio.source.AudioSource;
import app.audio.source.FileAudioSource;
import app.core.Cancellable;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Hashtable;

public class AudioTranscoder implements Runnable, Cancellable {

	private AudioEncoder encoder;

	private AudioSource createFileSource(final File sourceFile) throws IOException {
		return new FileAudioSource(sourceFile.getPath());
	}

	private AudioSource createDescriptorSource(final FileDescriptor descriptor) throws IOException {
		return new FileAudioSource(descriptor);
	}

	/**
	 * Does nothing. The work is started through transcode, transcodeDescriptor or encode.
	 */
	@Override
	public void run() {
	}

	public void transcode(final File sourceFile, final File targetFile) throws IOException {
		this.encode(this.createFileSource(sourceFile), targetFile);
	}

	public void transcodeDescriptor(final FileDescriptor descriptor, final File targetFile) throws IOException {
		this.encode(this.createDescriptorSource(descriptor), targetFile);
	}

	public void encode(final AudioSource source, final File targetFile) throws IOException {
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		// Each call replaces this field, so onCancel reaches only the most recent encoder. The
		// listener holds its own reference, so it releases the encoder it belongs to.
		this.encoder = new AudioEncoder(targetFile.getPath());
		final AudioEncoder currentEncoder = this.encoder;
		this.encoder.setSource(source);

		int encodedFrequency = 22050;
		int encodedBitRate = 128000;

		this.encoder.setSampleRate(encodedFrequency);
		this.encoder.setBitRate(encodedBitRate);
		this.encoder.setMode(AudioEncoder.EncoderMode.PARALLEL);

		this.encoder.setListener(new AudioEncoder.EncoderListener() {

			@Override
			public void onProgress(final double completion) {

				// Completion is a fraction, so 0.456 becomes 46.
				final int percent = (int) Math.round(completion * 100);

				DebugLog.logDebugFormat("Process %d", percent);

				if (ContextHolder.getInstance().getContext() != null) {
					LocalBroadcaster.sendWithData(ContextHolder.getInstance().getContext(),
							"NotificationProgress", new Hashtable() {
								{
									put("progress", percent);
								}
							});
				}

			}

			@Override
			public void onComplete() {
				currentEncoder.release();
			}
		});

		this.encoder.prepare();
		this.encoder.start();

	}

	@Override
	public void onCancel() {
		if (this.encoder != null) this.encoder.cancel();
	}
}
