/*
 * Writes each PES payload as one whole sample to a single track. init stores the timestamp
 * converter, creates the track with type 5 and sends it the initial format. writeSample must
 * follow init and takes the sample time and offset from the converter.
 */
package ps;

import androidx.media3.common.a_2;

import com.google.common.base.Preconditions;

import extractor.SampleOutput;
import extractor.SampleOutputProvider;

import media.MediaUtils;
import media.ParsableBuffer;
import media.TimestampConverter;

public final class PsSampleWriter implements ElementaryStreamReader {

  private a_2 format;

  private TimestampConverter output;
  private SampleOutput trackOutput;

  public PsSampleWriter(String defaultLanguage, String mimeType) {
    format = new a_2.b_2().c0(mimeType).G0(defaultLanguage).U();
  }

  private void checkInitialized() {
    // Throws NullPointerException when init has not run yet.
    Preconditions.checkNotNull(output);
    MediaUtils.castNonNull(trackOutput);
  }

  @Override
  public void writeSample(ParsableBuffer pesBuffer) {
    checkInitialized();
    long pesTimeUs = output.getLastTimeUs();
    long absoluteStartPosition = output.getOffsetUs();
    // -9223372036854775807L marks an unset time.
    if (pesTimeUs == -9223372036854775807L || absoluteStartPosition == -9223372036854775807L) {
      return;
    }

    // The format is rebuilt and sent again only when the offset no longer matches it, so samples
    // with an unchanged offset reuse the current format.
    if (absoluteStartPosition != format.v) {
      a_2 format = this.format.b().L0(absoluteStartPosition).U();
      this.format = format;
      trackOutput.setFormat(this.format);
    }
    int sampleSize = pesBuffer.bytesLeft();
    // All bytes left in the buffer form one sample, and its metadata reuses the same size.
    trackOutput.writeSampleData(pesBuffer, sampleSize);
    trackOutput.writeSampleMetadata(pesTimeUs, 1, sampleSize, 0, null);
  }

  @Override
  public void init(TimestampConverter timestampAdjuster, SampleOutputProvider extractorOutput,
      PayloadReader.TrackIdGenerator idGenerator) {
    this.output = timestampAdjuster;
    // generateId must run before getTrackId reads the id.
    idGenerator.generateId();
    trackOutput = extractorOutput.createTrack(idGenerator.getTrackId(), 5);
    trackOutput.setFormat(format);
  }
}
