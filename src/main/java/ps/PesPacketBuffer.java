/*
 * Collects the bytes of one PES packet for a single stream id. startPacket begins collecting only
 * when the id matches, appendData grows the array as needed, and finishPacket trims the data and
 * marks the packet finished until reset or the next start.
 */
package ps;

import com.google.common.base.Preconditions;

import java.util.Arrays;

/** Buffer for a PES packet. */
public final class PesPacketBuffer {
  public byte[] data;
  private final int pid;
  public int size;

  private boolean started;
  private boolean finished;

  public PesPacketBuffer(int pid, int initialCapacity) {
    this.pid = pid;

    // The first 3 bytes hold the start code prefix, followed by the PES packet data.
    data = new byte[initialCapacity + 3];

    // Add header: start code prefix (3 bytes).
    data[2] = 0x01;
  }

  public void appendData(byte[] bytes, int offset, int limit) {
    // Data arriving while no matching packet is open is dropped.
    if (!started) {
      return;
    }
    int readLength = limit - offset;
    if (data.length < size + readLength) {
      // Grows to twice the needed size, e.g. size 100 plus 50 bytes in a 120-byte array gives 300
      // bytes, so repeated appends rarely copy.
      data = Arrays.copyOf(data, (size + readLength) * 2);
    }
    System.arraycopy(bytes, offset, data, size, readLength);
    size += readLength;
  }

  public boolean finishPacket(int trimLength) {
    if (!started) {
      return false;
    }

    // trimLength is subtracted unchecked, so it must not exceed the bytes appended after the
    // 3-byte prefix.
    size -= trimLength;
    started = false;
    finished = true;
    return true;
  }

  public boolean isFinished() {
    return finished;
  }

  public void reset() {
    started = false;
    finished = false;
  }

  public void startPacket(int pesStreamId) {
    // Throws IllegalStateException if a packet is still open.
    Preconditions.checkState(!started);
    started = pesStreamId == this.pid;
    if (started) {
      // Size 3 keeps the start code prefix set in the constructor and overwrites earlier payload.
      size = 3;
      finished = false;
    }
  }
}
