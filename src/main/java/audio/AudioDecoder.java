/*
 * Decodes the audio track of a media file with the platform MediaExtractor and MediaCodec and
 * writes it to an output file as raw 16-bit PCM thinned to 22050 Hz, one channel. decodeToPcm
 * picks the first track that has a channel count and feeds its samples to the decoder. It drains
 * the decoded buffers and drops samples from each one before writing. While it feeds the decoder,
 * it broadcasts progress taken from sample time against track duration. onCancel sets a flag that
 * the decode loop checks once per pass, so a cancel ends the loop early and the normal cleanup
 * still runs.
 */
package audio;

import app.core.Cancellable;
import app.core.ContextHolder;
import app.core.DebugLog;
import app.core.LocalBroadcaster;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Hashtable;

public class AudioDecoder implements Cancellable {

	/**
	 * Returns the format of the first track that has a channel count and selects that track, so
	 * the extractor reads only it. If no track qualifies, it throws InvalidParameterException
	 * before any codec is created.
	 */
	private MediaFormat selectAudioTrack(final MediaExtractor extractor) {
		int numTracks = extractor.getTrackCount();
		for (int trackNum = 0; trackNum < numTracks; trackNum++) {
			MediaFormat format = extractor.getTrackFormat(trackNum);
			if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
				extractor.selectTrack(trackNum);
				return format;
			}
		}
		throw new InvalidParameterException("File contains no audio track");
	}
	/**
	 * onCancel sets this, and the decode loop reads it at the end of every pass. Once it is true
	 * the loop breaks, and the codec, the output stream and the extractor are still closed.
	 */
	private Boolean bForce = false;

	@Override
	public void onCancel() {
		bForce = true;
	}

	public void decodeToPcm(final String inputFile, final String pcmOutputFile) throws IOException {
		// The thread priority stays raised for the decode and is set back to default near the end
		// of the normal path.
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		MediaExtractor extractor = new MediaExtractor();
		try {

		extractor.setDataSource(inputFile);

		MediaFormat mediaFormat = this.selectAudioTrack(extractor);

		// Each of these four keys is read below. Checking them first turns a missing key into the
		// same IllegalArgumentException.
		if (!mediaFormat.containsKey(MediaFormat.KEY_MIME))
			throw new IllegalArgumentException("The media format is unsupported.");

		if (!mediaFormat.containsKey(MediaFormat.KEY_DURATION))
			throw new IllegalArgumentException("The media format is unsupported.");

		if (!mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
			throw new IllegalArgumentException("The media format is unsupported.");

		if (!mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE))
			throw new IllegalArgumentException("The media format is unsupported.");

		String mime = mediaFormat.getString(MediaFormat.KEY_MIME);

		if (mime == null)
			throw new IllegalArgumentException("The media format is unsupported.");

		long duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
		int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

		// The decoder is chosen by the track's MIME type and configured with the track format
		// itself. No surface is given, so the output arrives as bytes in output buffers.
		MediaCodec codec = MediaCodec.createDecoderByType(mime);
		codec.configure(mediaFormat, null, null, 0);
		codec.start();

		// start decode loop
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

		//just for making sure it never enter an infinite loop
		int maxRetry = 50;
		// retry counts passes since the last output buffer that carried data. With the reset
		// below, the loop gives up after 50 passes in a row with no data, and each pass can wait
		// up to 5 ms on each dequeue.
		int retry = 0;

		long presentationTimeUs = 0;

		boolean sawInputEOS = false;
		boolean sawOutputEOS = false;

		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(pcmOutputFile));

		while (!sawOutputEOS && retry < maxRetry) {

			retry++;
			// pass extractor data to decoder
			if (!sawInputEOS) {

				// Waits up to 5000 µs for a free input buffer. A negative index means none was
				// free, and this pass only tries to drain output.
				int inputBufIndex = codec.dequeueInputBuffer(5000);
				if (inputBufIndex >= 0) {

					int sampleSize = extractor.readSampleData(codec.getInputBuffer(inputBufIndex), 0);
					long presentationTimeUsCopy = 0;

					// A negative size means the extractor has run out of samples. An empty buffer
					// flagged END_OF_STREAM is queued so that the decoder flushes its last frames.
					if (sampleSize < 0) {
						DebugLog.logDebug("Saw input EOS. Stopping playback");
						sawInputEOS = true;
						sampleSize = 0;
					}
					else {
						presentationTimeUsCopy = extractor.getSampleTime();

						int percent = 0;
						if (duration != 0) {
							// Sample time and duration are both in microseconds, so a sample at
							// 1,500,000 of 3,000,000 gives 50. A zero duration leaves the value at
							// 0.
							percent = (int) ((presentationTimeUsCopy * 100) / duration);
						}

						DebugLog.logDebugFormat("Process %d", percent);

						if (ContextHolder.getInstance().getContext() != null) {
							final int progress = percent;
							LocalBroadcaster.sendWithData(ContextHolder.getInstance().getContext(),
									"NotificationProgress", new Hashtable() {
										{
											put("progress", progress);
										}
									});
						}

					}
					presentationTimeUs = presentationTimeUsCopy;

					codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs,
							sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

					if (!sawInputEOS) {
						extractor.advance();
					}
				}

			} // !sawInputEOS

			// read PCM from encoded stream
			int res = codec.dequeueOutputBuffer(bufferInfo, 5000);
			if (res >= 0) {
				// Only buffers that carry data reset the counter. Empty buffers, including an
				// empty EOS buffer, still count toward the limit.
				if (bufferInfo.size > 0) {
					retry = 0;
				}

				DebugLog.logDebug("Got frame, size " + bufferInfo.size + "/" + bufferInfo.presentationTimeUs);

				final ByteBuffer outputBuf = codec.getOutputBuffer(res);

				byte[] chunk = new byte[bufferInfo.size];
				outputBuf.get(chunk); // Read the buffer all at once
				outputBuf.clear(); // ** MUST DO!!! OTHERWISE THE NEXT TIME YOU GET THIS SAME BUFFER BAD THINGS WILL HAPPEN

				// downscale to 22050 mono
				if (chunk.length > 0) {

					float toFrequency = 22050;
                    float inputRate = sampleRate;
                    // factor is the number of input bytes per kept output byte. For 44100 Hz
                    // stereo, 44100 / (22050 / 2) = 4, so a 4096-byte chunk becomes 1024 bytes and
                    // keeps every fourth byte pair, which is the first channel of every other
                    // frame. For 44100 Hz mono the factor is 2, so every other sample is kept.
                    float factor = inputRate / (toFrequency / channelCount);

					int outputLength = (int) (chunk.length / factor);

					// The length is rounded down to even so the output holds only whole 16-bit
					// samples.
					if (outputLength % 2 != 0) {
						outputLength--;
					}

					byte[] outputArray2 = new byte[outputLength];
					for(int j = 0; j < outputArray2.length - 1; j += 2){
						int nFirst = Math.round(j * factor);
						// The source index is made even so it lands on a sample's low byte rather
						// than in the middle of a sample. When it points past the chunk's last
						// full pair, silence is written instead.
						if(nFirst % 2 != 0){
							nFirst++;
						}

						if(nFirst + 1 < chunk.length){
							outputArray2[j] = chunk[nFirst];
							outputArray2[j+1] = chunk[nFirst + 1];
						}
						else{
							outputArray2[j] = 0;
							outputArray2[j+1] = 0;
						}
					}

					bufferedOutputStream.write(outputArray2, 0, outputArray2.length);

				}

				// now release, and we can start pulling decoded data

				codec.releaseOutputBuffer(res, false);

				// EOS is checked only after this buffer's data has been written and the buffer
				// released, so the final frames are kept.
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					DebugLog.logDebug("saw output EOS.");
					sawOutputEOS = true;
				}

			}
			else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				DebugLog.logDebug("output buffers have changed.");
			}
			else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				DebugLog.logDebug("output format has changed to " + codec.getOutputFormat());
			}
			else {
				DebugLog.logDebug("dequeueOutputBuffer returned " + res);
			}
			
			if (bForce){
				break;
			}

		}

		DebugLog.logDebug("stopping...");
		// The codec and the stream are closed in separate try blocks, so a failure while stopping
		// the codec still lets the PCM file be flushed and closed.
		try {
			codec.stop();
			codec.release();
		}
		catch (Exception e) {
			DebugLog.logDebug("Error closing stream.");
		}

		try {
			bufferedOutputStream.flush();
			bufferedOutputStream.close();
		}
		catch (Exception e) {
			DebugLog.logDebug("Error closing stream.");
		}

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
		} finally {
			// Runs on every exit from the try, including the validation throws above.
			extractor.release();
		}
	}
}
