/*
 * Mixes the audio clips attached to a project's frames into one WAV file of 16-bit mono samples at
 * 22050 Hz. renderAudio collects the distinct clips and places each at the time of the first frame
 * that carries it. It decodes each clip through AudioDecoder into a PCM file in the cache
 * directory, named after the clip file's base name, with effects applied where set. It then walks
 * the timeline in 100 ms chunks, opens each clip when its start time is reached, applies fades and
 * volume, and sums the samples with clipping. setTimeline and setOutputFile must be called before
 * renderAudio.
 */
package audio;

import app.core.DebugLog;
import app.core.FileManager;
import analytics.AnalyticsTracker;
import app.audio.effect.AudioEffectProcessor;
import app.project.Frame;
import app.project.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AudioMuxer {

	private File outputFile;
	private Project timeline;
	/**
	 * When false, renderAudio adds 2000 ms of output after the frames' duration.
	 */
	public boolean addPadding = false;

	/**
	 * Holds the mixing state for one open clip. position and endOffset are byte offsets from the
	 * start of the clip's PCM file, and an endOffset of 0 means there is no stop limit.
	 */
	private class ClipReader {

		public InputStream stream;
		public float volume;
		public int endOffset;
		public int position;
		public AudioClip clip;

	}

	/**
	 * delta is the time in ms since the clip's layer. During a fade-in the gain rises linearly, so
	 * fadeIn 500 at delta 250 gives half the clip volume. In the fade-out window the gain equals
	 * remaining / fadeOut: with duration 2000, fadeOut 500 and delta 1800, remaining is 200 and
	 * the factor is 0.4. A non-positive factor leaves the previous gain in place.
	 */
	private void updateVolume(ClipReader clipReader, long timestamp) {
		float startVolume = clipReader.clip.getVolume();

		long delta = timestamp - clipReader.clip.getLayer();
		int fadeIn = clipReader.clip.getFadeIn();
		// fade in
		if (fadeIn > 0 && delta >= 0 && delta < fadeIn) {
			float fadeDelta = ((float) delta / (float) fadeIn);
			if(fadeDelta >= 0) {
				clipReader.volume = startVolume * fadeDelta;
				return;
			}
		}

		// fade out
		int duration = clipReader.clip.getStop() - clipReader.clip.getStart();
		int fadeOut = clipReader.clip.getFadeOut();

		if (fadeOut >= 0 && delta > duration - fadeOut) {
			float remaining = duration - delta;
			float value = ((remaining - fadeOut) / fadeOut) + 1;
			if (value > 0) {
				clipReader.volume = startVolume * value;
			}
		}
		else {
			clipReader.volume = startVolume;
		}

	}

	private String getTempDirectory() {
		AudioFileHelper audioFileHelper = new AudioFileHelper();
		return audioFileHelper.getCachePath();
	}

	/**
	 * Converts a frame index to milliseconds and floors the result to a multiple of 100. At 12
	 * fps, index 5 gives round(416.67) = 417, which becomes 400. renderAudio opens a clip only
	 * when its layer equals a timeIndex stepped by 100, so this flooring lets every layer match.
	 */
	private long getClipLayer(float duration, int index, int sampleRate) {
		long timeStamp = Math.round((duration / (float) sampleRate) * index);
		timeStamp = Math.max(timeStamp, 0);
		return (timeStamp / 100) * 100;
	}

	/**
	 * Each clip is taken once, at the first frame that carries it, and that frame's time becomes
	 * the clip's layer.
	 */
	private List collectClips() {

		List result = new ArrayList();

		int fps = timeline.getFps();

		List frames = timeline.getFrameSequence().getFrames();

		for (int i = 0; i < frames.size(); i++) {
			Frame frame = (Frame) frames.get(i);
			AudioClip clip = frame.getAudioClip();
			if (clip == null) {
				continue;
			}

			if (!result.contains(clip)) {
				clip.setLayer((int) getClipLayer(1000f, i, fps));
				result.add(clip);
			}
		}

		// The clips are ordered by layer so that renderAudio can stop scanning at the first clip
		// that starts after the current time.
		Collections.sort(result, new Comparator<AudioClip>() {

			@Override
			public int compare(final AudioClip object1, final AudioClip object2) {
				if (object1.getLayer() > object2.getLayer()) {
					return 1;
				}
				else if (object1.getLayer() < object2.getLayer()) {

				}
				return 0;
			}

		});

		return result;
	}

	/**
	 * Makes sure every clip has a cached PCM file before mixing starts. A clip whose duration is 0
	 * first gets its source path set from the project's resolved file.
	 */
	private void convertClips(List clips) {

		Project timeline = this.timeline;
		for (Object item : clips) {
			AudioClip clip = (AudioClip) item;

			if(clip.getDuration() == 0){
				DebugLog.logDebug("Duration is 0");
				String fileName = timeline.resolveFile(clip.getFile()).getPath();
				clip.setSourcePath(fileName);
				long duration = clip.getDuration();
			}

			// Errors are logged for each clip separately, so one failed decode does not stop the
			// rest. renderAudio later logs and skips any clip whose PCM file cannot be opened.
			try{
				this.getPcmFile(clip);
			}
			catch (Exception ex){
				DebugLog.logDebugFormat("Error with clip:",clip);
			}
		}
	}

	/**
	 * Writes a 44-byte little-endian RIFF/WAVE header. The RIFF size is the data length plus 36,
	 * the header's remaining bytes after the size field.
	 */
	public static void writeWavHeader(final OutputStream out, final long totalDataLen, final int sampleRate,
			int channelCount, final int bitsPerChannel) throws IOException {

		long dataLen = totalDataLen;
		long totalLen = totalDataLen + 36;

		byte[] header = new byte[44];

		header[0] = 'R'; // RIFF/WAVE header
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (totalLen & 0xff);
		header[5] = (byte) (totalLen >> 8 & 0xff);
		header[6] = (byte) (totalLen >> 16 & 0xff);
		header[7] = (byte) (totalLen >> 24 & 0xff);
		header[8] = 'W';
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f'; // 'fmt ' chunk
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		header[16] = (byte) bitsPerChannel; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = 1; // format = 1
		header[21] = 0;
		header[22] = (byte) channelCount;
		header[23] = 0;
		header[24] = (byte) (sampleRate & 0xff);
		header[25] = (byte) (sampleRate >> 8 & 0xff);
		header[26] = (byte) (sampleRate >> 16 & 0xff);
		header[27] = (byte) (sampleRate >> 24 & 0xff);
		// For 22050 Hz, mono and 16 bits this gives 22050 * 1 * 16 / 8 = 44100 bytes per second,
		// and the block size below is 2.
		long byteRate = (long) (sampleRate * channelCount * bitsPerChannel) / 8;
		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) (byteRate >> 8 & 0xff);
		header[30] = (byte) (byteRate >> 16 & 0xff);
		header[31] = (byte) (byteRate >> 24 & 0xff);
		header[32] = (byte) (channelCount * bitsPerChannel / 8);
		header[33] = 0;
		header[34] = 16;
		header[35] = 0;
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (dataLen & 0xff);
		header[41] = (byte) (dataLen >> 8 & 0xff);
		header[42] = (byte) (dataLen >> 16 & 0xff);
		header[43] = (byte) (dataLen >> 24 & 0xff);

		out.write(header, 0, header.length);
	}

	/**
	 * Builds the same cache path as convertClip, so it removes the PCM file that convertClip would
	 * reuse.
	 */
	public void deletePcm(final AudioClip clip) {
		String tempDirectoryName = getTempDirectory();
		String format = "%s.pcm";
		String fileName = String.format(format, FileManager.getBaseName(clip.getFile()));
		File outputFile = new File(tempDirectoryName, fileName);
		if(outputFile.exists()){
			outputFile.delete();
		}
	}

	public File getPcmFile(final AudioClip clip) throws IOException {
		return this.convertClip(clip, false);
	}

	public File convertClip(final AudioClip clip, boolean bIgnoreEffect) throws IOException {

		String tempDirectoryName = getTempDirectory();
		String format = "%s.pcm";
		String fileName = String.format(format, FileManager.getBaseName(clip.getFile()));

		File outputFile = new File(tempDirectoryName, fileName);
		// A cached PCM file is returned as it is unless bIgnoreEffect is set. Passing true always
		// decodes again into the same path and replaces the cached file with PCM that has no
		// effect applied.
		if (outputFile.exists() && !bIgnoreEffect) {
			return outputFile;
		}

		DebugLog.logDebug("Convert audio clip to pcm:" + clip.getFile());

		Project timeline = this.timeline;
		File clipFile = timeline.resolveFile(clip.getFile());

		new AudioDecoder().decodeToPcm(clipFile.getPath(),outputFile.getPath());

		// The effect processor rewrites the PCM file in place, and only when an effect is set or
		// the pitch shift exceeds 50 in magnitude.
		if (!bIgnoreEffect && ( clip.getEffect() != 0 || Math.abs(clip.getPitch()) > 50)) {
			new AudioEffectProcessor().applyEffect(outputFile, clip.getEffect(), clip.getPitch(),
					AudioEffectProcessor.EffectFormat.PCM, outputFile);
		}

		return outputFile;
	}

	/**
	 * Produces one output chunk of 4410 bytes (100 ms at 22050 Hz, 16-bit mono) per step. Clips
	 * start on the step that matches their layer and drop out at end of file or at their stop
	 * offset.
	 */
	public void renderAudio() {

		int fps = timeline.getFps();
        float smp = timeline.getFrameSequence().getFrames().size();
		// At 50 frames and 12 fps this gives 4.167 s. The next line rounds it up to 5 whole
		// seconds, which is 5000 ms.
		float duration = (float) Math.round((smp / (float) fps) * 1000f) / 1000f;

		int iDuration = (int) Math.ceil(duration);
		iDuration *= 1000;

		// padding
		if (!addPadding) {
			iDuration += 2000;
		}

		List clips = this.collectClips();

		this.convertClips(clips);

		List readers = new ArrayList();

		InputStream in = null;
		try {

			OutputStream writer = new FileOutputStream(outputFile);

			int sampleRate = 44100;
            int iPcmSampleRate = 22050;
			int channelCount = 1;
			int bitsPerSample = 16;

			int chunkSize = 4410;
            // (number of sample in 100ms) * channel count * bytes per sample
            
			int fileSize = sampleRate * (int) (iDuration * 0.001f);

			writeWavHeader(writer, fileSize, iPcmSampleRate, channelCount, bitsPerSample);

            // 4410 b = 100 ms

			int customDuration = iDuration;

			byte[] data = new byte[chunkSize];
			int totalWritten = 0;
			int timeIndex = 0;
			int bytesRead = 0;
			// customDuration is a whole number of seconds in ms and the step is 100, so timeIndex
			// reaches it exactly.
			while (timeIndex != customDuration) {

				int out;
				byte[] output = new byte[chunkSize];

				// clear array
				for (out = 0; out < output.length; out++) {
					output[out] = 0;
				}

				for (Object item : clips) {
					AudioClip clip = (AudioClip) item;

					if (clip.getLayer() == timeIndex) {

						DebugLog.logDebug("Open clip " + clip.getName() + " at " + timeIndex);
						// open new reader with offset caused by start
						try {

							String format = "%s.pcm";
							String fileName = String.format(format, FileManager.getBaseName(clip.getFile()));

							File file = new File(getTempDirectory(), fileName);

							InputStream stream = new FileInputStream(file);

							ClipReader clipReader = new ClipReader();
							clipReader.stream = stream;
							clipReader.volume = clip.getVolume();
							clipReader.clip = clip;

							// add offset
							int offset = (int) (clip.getStart() * 22.05);
							int customOffset = offset;
							if (customOffset % 2 != 0) {
								customOffset++;
							}

							int offsetInBytes = customOffset * bitsPerSample / 8;

							stream.skip(offsetInBytes);
							// add clip internal position usage of stop
							clipReader.position = offsetInBytes;

							// A stop of -1 leaves endOffset at 0, so the clip plays until its PCM
							// file ends.
							if (clip.getStop() != -1) {
								int stop = (int) (clip.getStop() * 22.05);
								if (stop % 2 != 0) {
									stop++;
								}
								clipReader.endOffset = stop * bitsPerSample / 8;
							}

							readers.add(clipReader);

						}
						catch (Exception e) {
							DebugLog.logException(e);
						}

					}
                    // prevent going through whole list every time
                    else if (clip.getLayer() > timeIndex) {
                        break;
                    }

				}

				// timeIndex is advanced before mixing, so updateVolume sees the end time of the
				// chunk being filled.
				timeIndex += 100;

				data = new byte[chunkSize];
				for (int j = 0; j < readers.size(); j++) {
					ClipReader clipReader = (ClipReader) readers.get(j);
					in = clipReader.stream;

					// One shared buffer is reused for every reader. Only the bytesRead bytes just
					// filled are mixed, so leftovers from an earlier reader are ignored.
					bytesRead = in.read(data);

					if (bytesRead == -1) {
						in.close();
						readers.remove(clipReader);
						// Removing an item shifts the later readers down by one, so the index
						// steps back to avoid skipping the next one.
						j--;
						continue;
					}
					else {
						// Tracks how many bytes have been consumed from the file start and trims
						// the last read to endOffset. The reader is dropped on the pass after it
						// has gone past the limit.
						if (clipReader.endOffset != 0) {
							if (clipReader.position > clipReader.endOffset) {
								in.close();
								readers.remove(clipReader);
								j--;
								continue;
							}
							else if (clipReader.position + bytesRead > clipReader.endOffset) {
								bytesRead = clipReader.endOffset - clipReader.position;
							}
							clipReader.position += bytesRead;
						}
					}

					// add used bytes from input to output
					// mix data
					// (16bit) = 2 bajty
					for (int i = 0; i < bytesRead; i += 2) {

						// Both the running mix and the clip are read as little-endian signed
						// 16-bit samples.
						short value = (short) (output[i + 1] & 0xFF);
						value <<= 8;
						value |= output[i] & 0xFF;

						short value2 = (short) (data[i + 1] & 0xFF);
						value2 <<= 8;
						value2 |= data[i] & 0xFF;

						updateVolume(clipReader, timeIndex);
						float volume = clipReader.volume;

						value2 = (short) (value2 * volume);

						// The sum is computed in int and clamped, so 30000 + 10000 becomes 32767
						// instead of wrapping to a negative value.
						int mix = (int) value + (int) value2;

						if (mix > Short.MAX_VALUE) {
							mix = Short.MAX_VALUE;
						}
						else if (mix < Short.MIN_VALUE) {
							mix = Short.MIN_VALUE;
						}

						value = (short) mix;

						output[i] = (byte) (value & 0xFF);
						output[i + 1] = (byte) ((value >> 8) & 0xFF);

					}
				}

				DebugLog.logDebugFormat("Total Written %d at timeIndex: %d", totalWritten, timeIndex);
				totalWritten += output.length;

				out = output.length;

				writer.write(output, 0, out);
			}

			writer.flush();
			writer.close();

			// Readers still open when the timeline ends, such as long clips, are closed here.
			if (readers.size() > 0) {
				for (int j = 0; j < readers.size(); j++) {
					in = ((ClipReader) readers.get(j)).stream;
					in.close();
				}
			}

			DebugLog.logDebug("Close output.");

		}
		catch (Exception e) {
			// Any failure ends the render. The output may be left partly written, and the error is
			// logged and reported to analytics.
			DebugLog.logException(e);

			AnalyticsTracker.getInstance().reportError("CAAudioMuxer-325", e);
		}
	}

	/**
	 * Must be set before renderAudio or convertClip, because both read it.
	 */
	public void setTimeline(final Project timeline) {
		this.timeline = timeline;
	}

	public void setOutputFile(final File outputFile) {
		this.outputFile = outputFile;
	}

}
