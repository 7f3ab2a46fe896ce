package ps;

import extractor.BinarySeeker;
import extractor.SeekInput;

import java.io.IOException;

import media.MediaUtils;
import media.ParsableBuffer;
import media.TimestampConverter;

/**
 * Seeks in an MPEG program stream by a binary search over the timestamps of its packs.
 */
final class PsExtractor extends BinarySeeker {

  /**
   * Creates a new instance.
   *
   * @param timestampAdjuster Converts SCR values into timestamps.
   */
  public PsExtractor(
      TimestampConverter timestampAdjuster, long inputLength, long durationUs) {
    super(
        new DefaultSeekConverter(),
        new PsReader(timestampAdjuster),
        inputLength,
        0,
        inputLength + 1,
        0,
        durationUs,
        188,
        1000);
  }

  /**
   * Reads four bytes big-endian; the caller must ensure four bytes remain. E.g. 00 00 01 BA gives
   * 0x1BA = 442.
   */
  private static int readStartCode(byte[] data, int offset) {
    return (data[offset] & 0xFF) << 24
        | (data[offset + 1] & 0xFF) << 16
        | (data[offset + 2] & 0xFF) << 8
        | data[offset + 3] & 0xFF;
  }

  private static final class PsReader implements TimestampSearcher {

    private final TimestampConverter timestampAdjuster;
    private final ParsableBuffer scratch;

    private PsReader(TimestampConverter timestampAdjuster) {
      this.timestampAdjuster = timestampAdjuster;
      scratch = new ParsableBuffer();
    }

    @Override
    public void reset() {
      scratch.resetData(MediaUtils.EMPTY_BYTE_ARRAY);
    }

    @Override
    public SearchResult findTimestamp(
        SeekInput input, long targetTimestampUs)
        throws IOException {
      long inputPosition = input.getPosition();
      // The window is at most 20000 bytes and shrinks near the end of input, so the int cast
      // cannot overflow.
      int bytesToSearch = (int) Math.min(20000L, input.getLength() - inputPosition);
      scratch.reset(bytesToSearch);
      input.peekFully(scratch.getData(), 0, bytesToSearch);
      return searchTimestamp(scratch, targetTimestampUs, inputPosition);
    }

    private SearchResult searchTimestamp(
        ParsableBuffer packetBuffer, long targetTimestampUs, long inputPosition) {
      // Positions are relative to the scratch buffer; results add inputPosition to make them
      // absolute.
      int startCodePosition = -1;
      int endCodePosition = -1;
      // -9223372036854775807L marks an unset time.
      long scrTimestampUs = -9223372036854775807L;
      while (packetBuffer.bytesLeft() >= 4) {
        // Look for a pack start code (0x1BA).
        if (PsExtractor.readStartCode(packetBuffer.getData(), packetBuffer.getPosition())
            != 442) {
          // Not a pack start: slide one byte and retry.
          packetBuffer.skipBytes(1);
          continue;
        }

        packetBuffer.skipBytes(4); // Skip start code bytes.
        long scrValue = ScrReader.readScr(packetBuffer);
        // A pack without a readable SCR is still skipped below, but does not update the remembered
        // timestamp.
        if (scrValue != -9223372036854775807L) {
          long scrTimeUs = timestampAdjuster.toTimeUs(scrValue);
          if (scrTimeUs > targetTimestampUs) {
            if (scrTimestampUs == -9223372036854775807L) {
              // First SCR sample was larger than the target timestamp, so bisect backwards.
              return SearchResult.overestimated(scrTimeUs, inputPosition);
            }
            // We found a packet with a smaller timestamp and a packet with a larger timestamp, so
            // return the position of the earlier one.
            return SearchResult.targetFound(inputPosition + startCodePosition);
          }
          // E.g. target 5_000_000 us and SCR 4_950_000 us: 5_050_000 exceeds the target, so the
          // search stops here.
          if (100_000 + scrTimeUs > targetTimestampUs) {
            // The packet timestamp is less than 100ms before the target timestamp, so scan
            // forwards linearly.
            return SearchResult.targetFound(inputPosition + packetBuffer.getPosition());
          }

          // The packet timestamp is more than 100ms before the target timestamp. Remember it and
          // search for another packet.
          startCodePosition = packetBuffer.getPosition();
          // With startCodePosition, the position just after this pack's SCR, this marks the latest
          // pack seen before the target; a later overshoot returns that position.
          scrTimestampUs = scrTimeUs;
        }
        skipPesHeader(packetBuffer);
        // Where this pack and its trailing PES packets end; returned when every timestamp found is
        // early.
        endCodePosition = packetBuffer.getPosition();
      }
      if (scrTimestampUs != -9223372036854775807L) {
        // All timestamps found are before the target timestamp.
        return SearchResult.underestimated(scrTimestampUs, inputPosition + endCodePosition);
      } else {
        // No timestamps in the packet.
        return SearchResult.NO_TIMESTAMP;
      }
    }

    /**
     * Skips the rest of the pack header, an optional system header and the following PES
     * packets at the current position of the given buffer. Where data is missing, the position
     * is moved to the end of the buffer.
     */
    private static void skipPesHeader(ParsableBuffer packetBuffer) {
      int limit = packetBuffer.limit();
      // Ten bytes cover the nine skipped bytes plus the stuffing-length byte.
      if (packetBuffer.bytesLeft() < 10) {
        // Not enough data: skip to the end of the buffer.
        packetBuffer.setPosition(limit);
        return;
      }
      // Skip 9 bytes of the header.
      packetBuffer.skipBytes(9);
      // Number of stuffing bytes.
      int dataLength = packetBuffer.readUnsignedByte() & 0x07;
      if (packetBuffer.bytesLeft() < dataLength) {
        // Not enough data to skip the stuffing bytes.
        packetBuffer.setPosition(limit);
        return;
      } else {
        packetBuffer.skipBytes(dataLength);
      }

      // Look for system headers packet.
      if (packetBuffer.bytesLeft() < 4) {
        // Not enough data to read the start code.
        packetBuffer.setPosition(limit);
        return;
      }
      int potentialStartCode = PsExtractor.readStartCode(packetBuffer.getData(), packetBuffer.getPosition());
      // System header start code (0x1BB).
      if (potentialStartCode == 443) {
        packetBuffer.skipBytes(4); // Skip start code bytes.
        int headerLength = packetBuffer.readUnsignedShort();
        if (packetBuffer.bytesLeft() < headerLength) {
          // Not enough data to read the header.
          packetBuffer.setPosition(limit);
          return;
        }
        // Skip the system header.
        packetBuffer.skipBytes(headerLength);
      }
      // Each PES packet is a 4-byte start code and a 16-bit length, then that many bytes; the skip
      // is clamped to the limit.
      while (packetBuffer.bytesLeft() >= 4) {
        // Read the next start code.
        potentialStartCode = PsExtractor.readStartCode(packetBuffer.getData(), packetBuffer.getPosition());
        // Pack start code (0x1BA), program end code (0x1B9) or no start code prefix.
        if (potentialStartCode == 442
            || potentialStartCode == 441
            || (potentialStartCode >>> 8) != 0x01) {
          // Not a PES packet start code: stop without moving the position.
          return;
        }
        packetBuffer.skipBytes(4); // Skip the start code bytes.
        if (packetBuffer.bytesLeft() < 2) {
          // Not enough data.
          packetBuffer.setPosition(limit);
          return;
        }
        int pesPacketLength = packetBuffer.readUnsignedShort();
        // Skip to the end of the PES packet.
        packetBuffer.setPosition(Math.min(packetBuffer.limit(), packetBuffer.getPosition() + pesPacketLength));
      }
    }
  }
}
