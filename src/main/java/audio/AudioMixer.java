/*
 * Renders a project's audio clips into one 16-bit mono 22050 Hz WAV file. mix() gives each
 * distinct clip a start time from the first frame that uses it and decodes each clip once into a
 * cached .pcm file through toPcm. It then walks the timeline in 100 ms blocks, opens the cached
 * file of any clip starting at that block, and sums all open streams with volume and fade gain and
 * clamping. Each block is written after a 44-byte header. The cancelled flag is shared by cancel()
 * and the decode and mix loops, and setTimeline and setOutputFile must be called before mix.
 */
package audio;

import analytics.AnalyticsTracker;
import app.audio.effect.AudioEffectProcessor;
import app.project.Frame;
import app.project.Project;

import app.core.DebugLog;
import app.core.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AudioMixer {
	private Project timeline;
    /**
     * Volatile so that a cancel() from another thread is seen by the decode and mix loops; it
     * stays set until clearCancel().
     */
    private volatile boolean cancelled = false;
	private File outputFile;
	/**
	 * When false, mix writes 2000 ms of output beyond the timeline length rounded up to whole
	 * seconds; when true it stops at that rounded length.
	 */
	public boolean extendTail = false;

	/**
	 * Sets mixStream.volume from the clip volume, scaled inside the fade-in or fade-out zone. The
	 * clip volume is read on every call, so gains do not build on each other.
	 */
	private void updateFade(MixInput mixStream, long layer){
		AudioClip clip = mixStream.clip;
		float volume = clip.getVolume();
		mixStream.volume = volume;
		long localTime = layer - clip.getLayer(); // time relative to the clip start
		int fadeIn = clip.getFadeIn();
		float gain = 0f;
		//fade in
		if(fadeIn > 0 && localTime >= 0 && localTime < fadeIn){
			// Linear ramp, e.g. fadeIn 1000 and localTime 300 give gain 0.3.
			gain = localTime / (float)fadeIn;
			if (gain >= 0) mixStream.volume = volume * gain;
		} else {
			//fade out
			int clipDuration = clip.getStop() - clip.getStart();
			int fadeOut = clip.getFadeOut();
			if (fadeOut >= 0 && localTime > clipDuration - fadeOut) {
				// Ramps from 1 down to 0 over the last fadeOut units, e.g. duration 5000, fadeOut
				// 1000, localTime 4500 give (5000-4500-1000)/1000+1 = 0.5; a non-positive gain
				// leaves the plain clip volume.
				gain = (clipDuration - localTime - fadeOut) / (float)fadeOut + 1;
				if (gain > 0) mixStream.volume = volume * gain;
			}
		}
	}
	
	/**
	 * A new inspector is built on each call; toPcm, deletePcm and mix all name cache files from
	 * this directory, so they must agree on it.
	 */
	private String cacheDirectory(){
		return new AudioFileInspector().getCacheDirectory();
	}
	
	/**
	 * Each clip is kept once, at the first frame that references it. Its start in ms is
	 * round(1000/fps * frameIndex) truncated to a multiple of 100, so it can equal a mix step
	 * exactly: at 24 fps frame 10 gives 416.67, rounded to 417, then 400.
	 */
	private List collectClips(){
		List clips = new ArrayList();
        int framesPerSecond = timeline.getFrameRate();
		List<Frame> frames = timeline.getSequence().getFrames();
		for(int i = 0; i < frames.size(); ++i){
			Frame frame = frames.get(i);
			if (frame.getAudioClip() == null) continue;
            AudioClip clip = frame.getAudioClip();
            if (clips.contains(clip)) continue;
            //round layer in 100ms
            int layerOffset = Math.round((1000f / framesPerSecond) * i);
            layerOffset = Math.max(layerOffset, 0) / 100 * 100; // in 100ms
            clip.setLayer(layerOffset);
            clips.add(clip);
		}
		//sort ascending via layer
		Collections.sort(clips, (Comparator<AudioClip>) (AudioClip m, AudioClip mm) -> {
            if ( m.getLayer() > mm.getLayer()) return 1;
            else if (m.getLayer() < mm.getLayer()) return -1;
            return 0;
        });
		return clips;
	}

	/**
	 * Stops at a cancel; a clip whose decode throws is only logged, so mix goes on without its
	 * cache file.
	 */
	private void decodeClips(List clips){
		//decode clips to cached pcm files
		Iterator iterator = clips.iterator();
		while(iterator.hasNext()){
            if (cancelled) break;
            AudioClip clip = (AudioClip) iterator.next();
            if (clip.getDuration() == 0) {
                DebugLog.log("Duration is 0");
                clip.setPath(timeline.getSourceFile(clip.getFile()).getPath());
                clip.getDuration();
            }
            try {
                toPcm(clip);
            } catch (Exception ex) {
                DebugLog.logf("Error with clip:", clip);
            }
		}
	}

	/**
	 * Writes a 44-byte RIFF/WAVE header, each multi-byte field little-endian through shift and
	 * mask. totalAudioLen must be the exact byte count of the data that follows.
	 */
	public static void writeWavHeader(OutputStream out, long totalAudioLen,int sampleRate, int channels, int bitsPerSample) throws IOException {
        // The RIFF size counts everything after its own 8 bytes: the other 36 header bytes plus
        // the data.
        long totalDatalen = totalAudioLen + 36L;
        // Bytes per second, e.g. 22050 * 1 * 16 / 8 = 44100.
        long byteRate = sampleRate * channels * bitsPerSample / 8;
        out.write(new byte[]{ 'R', 'I', 'F', 'F',
                (byte)(totalDatalen & 0xff),
                (byte)((totalDatalen >> 8) & 0xff),
                (byte)((totalDatalen >> 16) & 0xff),
                (byte)((totalDatalen >> 24) & 0xff),
                'W', 'A', 'V', 'E', 'f', 'm', 't', ' ',
                (byte)bitsPerSample, (byte)0, (byte)0, (byte)0, // Size of the fmt chunk
                (byte)1, (byte)0, // Format of the audio samples (PCM)
                (byte)channels, (byte)0, // Number of channels
                (byte)(sampleRate & 0xff),
                (byte)((sampleRate >> 8) & 0xff),
                (byte)((sampleRate >> 16) & 0xff),
                (byte)((sampleRate >> 24) & 0xff),
                (byte)(byteRate & 0xff),
                (byte)((byteRate >> 8) & 0xff),
                (byte)((byteRate >> 16) & 0xff),
                (byte)((byteRate >> 24) & 0xff),
                (byte)(channels * bitsPerSample / 8), (byte)0, // Block align
                (byte)16, (byte)0, // Bits per sample
                'd', 'a', 't', 'a',
                (byte)(totalAudioLen & 0xff),
                (byte)((totalAudioLen >> 8) & 0xff),
				(byte)((totalAudioLen >> 16) & 0xff),
				(byte)((totalAudioLen >> 24) & 0xff)}, 0, 44);

    }
	
	public void cancel(){
		cancelled = true;
		// The field is copied to a local because toPcm can set it to null at any moment.
		AudioDecoder decoder = this.decoder;
        if (decoder != null) decoder.onCancel();
	}

	/**
	 * mix never resets the flag itself, so this must be called before reusing the mixer after a
	 * cancel.
	 */
	public void clearCancel() {
		cancelled = false;
	}

    /**
     * Derives the same cache name as toPcm, so the next toPcm call decodes the clip again.
     */
    public void deletePcm(AudioClip clip) {
        String cacheDirectory = cacheDirectory();
        String audioName = String.format("%s.pcm", FileManager.cacheName(clip.getFile()));
        File audioFile = new File(cacheDirectory, audioName);
        if (audioFile.exists()) audioFile.delete();
    }

    public File toPcm(AudioClip clip) throws IOException, InterruptedException {
        return toPcm(clip, false);
    }

    /**
     * Set only while decodeToPcm runs, so cancel() can reach a decode in progress.
     */
    private volatile AudioDecoder decoder;

	/**
	 * Returns the cached file at once unless it is missing or force is set. Otherwise it decodes
	 * into a temp file in the cache directory, may apply the clip effect, and only then moves the
	 * result over the cache name. A failed or cancelled run therefore never leaves a partial .pcm
	 * under that name.
	 */
	public File toPcm(AudioClip clip, boolean force) throws IOException, InterruptedException {
		String cacheDirectory = cacheDirectory();
		String audioName = String.format("%s.pcm", FileManager.cacheName(clip.getFile()));
		File audioFile = new File(cacheDirectory, audioName);
		if(!audioFile.exists() || force){
			DebugLog.log("Convert audio clip to pcm:" + clip.getFile());
			File sourceFile = timeline.getSourceFile(clip.getFile());
			File outputFile = File.createTempFile(FileManager.cacheName(clip.getFile()), ".tmp", new File(cacheDirectory));
			try {
				AudioDecoder converter = new AudioDecoder();
				decoder = converter;
                // Covers a cancel that arrived before the decoder was published in the field.
                if (cancelled) converter.onCancel();
                try {
                    converter.decodeToPcm(sourceFile.getPath(), outputFile.getPath());
                } finally {
				    decoder = null;
                }

				// Checked after decoding so the temp file, possibly incomplete, is dropped by the
				// finally instead of being renamed into the cache.
				if(cancelled){
					String entry = "Audio decode canceled.";
                    throw new InterruptedException(entry);
				}

				// Forced decodes store the plain audio. Otherwise the effect is applied in place
				// on the temp file when an effect is set or the pitch magnitude exceeds 50.
				if(!force && (clip.getEffect() != 0 || Math.abs(clip.getPitch()) > 50.0f)){
					AudioEffectProcessor audioEncoder = new AudioEffectProcessor();
					audioEncoder.applyEffect(outputFile, clip.getEffect(), clip.getPitch(), AudioEffectProcessor.EffectFormat.PCM, outputFile);
				}

				// The old file is removed first because File.renameTo may fail when the target
				// exists on some platforms.
				if(audioFile.exists()){
					if (!audioFile.delete()) {
						throw new IOException("Could not replace " + audioFile.getName());
					}
				}
				if (!outputFile.renameTo(audioFile)) {
					throw new IOException("Could not rename " + outputFile.getName());
				}

			} finally {
				// After a successful rename the temp file no longer exists, so this only deletes
				// on failure paths.
				if (outputFile.exists() && !outputFile.delete()) {
					String errorMessage = "Could not delete " + outputFile.getName();
					DebugLog.log(errorMessage);
				}
			}
        }
		return audioFile;
	}
	
	public boolean isCancelled(){
		return cancelled;
	}
	
	/**
	 * Returns true only when every block was written; a cancel or any exception returns false and
	 * leaves a partial output file.
	 */
	public boolean mix(){
		OutputStream out = null;
		//duration in ms, rounded up to whole seconds
		int framesPerSecond = timeline.getFrameRate();
		int decimals = (int) Math.round(((float) timeline.getSequence().getFrames().size() / framesPerSecond) * 1000f);
		// Example: 100 frames at 24 fps is 4.1667 s, so decimals is 4167 and duration rounds up to
		// 5000 ms.
		final int duration = (int)Math.ceil(decimals / 1000f) * 1000;
		//2 sec extra tail unless extendTail is set
		int mixDuration;
		if (!extendTail) {
			mixDuration = duration + 2000;
		} else {
			mixDuration = duration;
		}

		List clips = collectClips();//<AudioClip>

		decodeClips(clips);

		/* check if canceled */
		if(cancelled){
			String entry = "Audio mix canceled.";
			DebugLog.log(entry);
			return false;
		}

		//currently open clip inputs
		List<MixInput> mixStreams = new ArrayList<>();

		try {
			//output
			out = new FileOutputStream(outputFile);
			//data size in bytes: 16 bit mono at 22050hz is 44100 bytes per second
			int audioSize = (int)((float)mixDuration * 0.001f);
			// mixDuration is always a whole number of seconds, so this is exact: 7000 ms gives 7 *
			// 44100 = 308700 bytes, the same as 70 blocks of 4410.
			audioSize = (int) (audioSize * 44100);
			// write wav header
			writeWavHeader(out, audioSize, 22050, 1, 16);

			//100ms of 16 bit mono pcm at 22050hz
			byte[] pcmBytes = new byte[44100/10];

			//mix in steps of 100ms
			int writeTotal = 0;
			// Ends on equality, which holds because mixDuration is a multiple of 1000 and the
			// index steps by 100.
			for (int timeIndex = 0; timeIndex != mixDuration; ) {
				// break when cancelled
				if(cancelled){
					throw new InterruptedException("Audio mix canceled.");
				}
				//reset mix
				for(int index = 0; index < pcmBytes.length; ++index){
					pcmBytes[index] = (byte)0;
				}

				//open clips starting at this time
				Iterator clipIterator = clips.iterator();
				while(clipIterator.hasNext()){
					AudioClip clip = (AudioClip) clipIterator.next();
					//allocate active clips
					if (clip.getLayer() == timeIndex) {
						DebugLog.log("Open clip " + clip.getName() + " at " + timeIndex);
						try {
							//input stream from the cached pcm file
							String audioName = String.format("%s.pcm", FileManager.cacheName(clip.getFile()));
							File audioFile = new File(cacheDirectory(), audioName);
							InputStream input = new FileInputStream(audioFile);
							MixInput mixInput = new MixInput();
							mixInput.stream = input;
							mixInput.volume = clip.getVolume();
							mixInput.clip = clip;
							//start offset in samples
							int offset = (int) (clip.getStart() * 22.05); //22050hz
							//at least even byte
							if (offset % 2 != 0) offset += 1;

							offset *= 2;
							input.skip(offset);
							mixInput.position = offset;
							// A stop of -1 means no end; endOffset then stays 0, which the read
							// loop treats as unbounded.
							if (clip.getStop() != -1) {
								int endOfset = (int) (clip.getStop() * 22.05); //22050hz
								if (endOfset % 2 != 0) endOfset += 1;
								mixInput.endOffset = endOfset * 2;
							}
							mixStreams.add(mixInput);
						} catch (Exception ex) {
							DebugLog.logException(ex);
						}
					} else if (clip.getLayer() > timeIndex) {
						break;
					}
				}
				// Advanced before mixing, so updateFade sees the end time of this block.
				timeIndex += 100;

				byte[] timeBuffer = new byte[44100/10];
				for (int index = 0; index < mixStreams.size(); index += 1) {
					MixInput mixInput = mixStreams.get(index);
					InputStream input = mixInput.stream;
					int readSize = input.read(timeBuffer);
					if (readSize == -1) {
						input.close();
						// Decrementing index keeps the loop on the element that shifted into this
						// slot.
						mixStreams.remove(index--);
						continue; // to end of file
					} else {
						if (mixInput.endOffset != 0 && mixInput.position > mixInput.endOffset) {
							input.close();
							mixStreams.remove(index--);
							continue;
						} else if(mixInput.endOffset !=0 && mixInput.position + readSize > mixInput.endOffset) {
							// Zeros the bytes past the clip end, e.g. position 88000, endOffset
							// 88200 and readSize 4410 zero from byte 200 on.
							for (int bufferIndex = mixInput.endOffset - mixInput.position; bufferIndex < timeBuffer.length; bufferIndex++ ) {
								timeBuffer[bufferIndex] = (byte)0;
							}
						}
						mixInput.position += readSize;
					}
					//16 bit little endian mono samples
					for (int i = 0 ; i < readSize; i+=2) {
						short mixSample = (short) ((pcmBytes[i+1] & 0xff) << 8 | (pcmBytes[i] & 0xff));
						short timeSample = (short) ((timeBuffer[i+1] & 0xff) << 8 | (timeBuffer[i] & 0xff));
						//volume applied
						updateFade(mixInput, timeIndex);
						timeSample = (short) (timeSample * mixInput.volume);
						int result = mixSample + timeSample;
						//avoid overflow / cliping
						if(result>32767){
							result = 32767;
						} else if (result< -32768) {
							result = -32768;
						}
						timeSample = (short) result;

						pcmBytes[i] = (byte) (timeSample & 0xff);
						pcmBytes[i+1] = (byte) ((timeSample>>8) & 0xff);
					}
				}

				DebugLog.logf("Total Written %d at timeIndex: %d", writeTotal, timeIndex);

				writeTotal += pcmBytes.length;
				// A full 4410-byte block is written even when no clip is open, keeping the data
				// length equal to the header.
				out.write(pcmBytes, 0, pcmBytes.length);
			}

			out.flush();
			out.close();
			for(MixInput mix: mixStreams){
				mix.stream.close();
			}
			DebugLog.log("Close output.");

		} catch (Exception ex) {
			//allow canceled exit
			if (cancelled) {
				DebugLog.log("Audio mix canceled.");
			} else {
				DebugLog.logException(ex);
				AnalyticsTracker.getInstance().reportError("CAAudioMuxer-325", ex);
			}
			if(out != null){
				try {
					out.close();
				} catch (IOException e1) {
					DebugLog.logException(e1);
				}
			}
			for(MixInput mix: mixStreams){
				try {
					mix.stream.close();
				} catch (Exception e2) {
					DebugLog.logException(e2);
				}
			}
			return false;
		} finally {
			if(out != null){
				try {
					out.close();
				} catch (IOException e3) {
					DebugLog.logException(e3);
				}
			}
			for(MixInput mix: mixStreams){
				try {
					mix.stream.close();
				} catch (Exception e2) {
					DebugLog.logException(e2);
				}
			}
		}

		return true;
	}

	/**
	 * Per open clip: position is the byte offset read so far in its .pcm file, endOffset 0 means
	 * no stop, and volume is reset by updateFade for each sample.
	 */
	private class MixInput{
        public AudioClip clip;
		public int endOffset;
		public InputStream stream;
		public float volume;
		public int position;
	}
	//timeline with audio clip
	public void setTimeline(Project timeline){
		this.timeline = timeline;
	}
	//final output
	public void setOutputFile(File file){
		outputFile = file;
	}
}
