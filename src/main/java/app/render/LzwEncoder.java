package app.render;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes unsigned 8-bit data using the LZW algorithm.
 * <p>
 * This class is not thread safe.
 */
class LzwEncoder {

  private static final int EOF = -1;

  // image size
  private int width, height;

  // GIF image data
  private byte[] pixels;

  // initial code
  private int initCodeSize;

  /**
   * Pixels not yet read. Set to width * height by encode().
   */
  private int remaining;

  /**
   * Position of the next pixel in pixels.
   */
  private int pixelIndex;

  // number of bits/code
  int nBits;

  // maximum code, given nBits
  int maxCode;

  // code count limit for maxBits
  int maxMaxCode = 1 << 12;

  // hash table of prefix and character combinations
  int[] hashTable = new int[5003];

  // codes stored for the hash table entries
  int[] codeTable = new int[5003];

  // number of characters so far in this 'packet'
  int accumCount;

  // define the storage for the packet accum
  byte[] accum = new byte[256];

  // Size of the hash table used by the lzwCode
  int hashSize = 5003;

  // initial number of bits per code
  int initBits;

  // code that resets the table
  int clearCode;

  // end of information code
  int endCode;

  // first unused entry
  int freeEntry = 0;

  // set when the table was cleared
  boolean clearFlag = false;

  // maximum number of bits per code
  int maxBits = 12;

  // accumulated bits
  int curAccum = 0;

  // number of bits in accum
  int curBits = 0;

  // define the storage for the input masks
  int[] bitMasks = new int[] {0x0000, 0x0001, 0x0003, 0x0007, 0x000F, 0x001F,
      0x003F, 0x007F, 0x00FF, 0x01FF, 0x03FF, 0x07FF, 0x0FFF, 0x1FFF, 0x3FFF,
      0x7FFF, 0xFFFF};

  /**
   *
   * @param width
   *          image width
   * @param height
   *          image height
   * @param pixels
   *          array of pixels
   * @param colorDepth
   *          content bits
   */
  LzwEncoder(int width, int height, byte[] pixels, int colorDepth) {
    this.width = width;
    this.height = height;
    this.pixels = pixels;
    // GIF requires a minimum code size of at least 2, so colorDepth 1 becomes 2.
    initCodeSize = Math.max(2, colorDepth);
  }

  // returns the next pixel from the pixels
  private int readNextPixel() {
    // EOF once all width * height pixels have been read.
    if (remaining == 0) {
      return EOF;
    } else {
      --remaining;

      // Get unsigned code of pixel
      return pixels[pixelIndex++] & 0xff;
    }
  }

  /**
   *
   * @return max code for current bit size
   */
  final int maxValueForBits(int bitCount) {
    // For example, 9 bits gives 511.
    return (1 << bitCount) - 1;
  }

  /**
   * Add a character to the end of the current packet, and if large enough, flush
   * the packet.
   *
   * @param currentByte
   *          the byte
   * @param outs
   *          stream
   */
  void addByte(byte currentByte, OutputStream outs) throws IOException {
    accum[accumCount++] = currentByte;

    // GIF data sub-blocks hold at most 255 bytes. The packet is flushed at 254.
    if (accumCount >= 254) {
      flushAccum(outs);
    }
  }

  // Clear out the hash table
  // table clear for block compress
  void clearBlock(OutputStream outs) throws IOException {
    clearHashTable(hashSize);

    // Codes clearCode and clearCode + 1 are reserved, so new strings start two above clearCode.
    freeEntry = clearCode + 2;

    // The clear code is written at the current width. The flag then makes output() drop back to
    // initBits.
    clearFlag = true;
    output(clearCode, outs);
  }

  // reset code table
  void clearHashTable(int hashSize) {
    for (int i = 0; i < hashSize; ++i) {
      hashTable[i] = -1;
    }
  }

  /**
   * LZW-compresses the remaining pixels with variable-width codes, starting at initBits bits and
   * capped at 12.
   */
  void compress(int initBits, OutputStream outs) throws IOException {
    int hashCode;

    // GIF Specific
    this.initBits = initBits;

    clearFlag = false;

    // bits/code
    nBits = this.initBits;
    // max code, given n_bits
    maxCode = maxValueForBits(nBits);

    // To handle GIF, EOF clearing available prefix code
    clearCode = 1 << (initBits - 1);

    // For example, with initBits 9, clearCode is 256, endCode is 257 and the first free code is
    // 258.
    endCode = clearCode + 1;
    freeEntry = clearCode + 2;

    accumCount = 0;
    int prefixCode = readNextPixel();
    int outCode;


    // Counts doublings of 5003 below 65536: 5003, 10006, 20012, 40024, giving 4, so the shift is 8
    // - 4 = 4. With pixels up to 255 and prefixes below 4096, (c << 4) ^ prefix stays at or below
    // 4095, inside the table.
    hashCode = 0;
    for (int code = hashSize; code < 65536; code *= 2) {
      ++hashCode;
    }

    hashCode = (8 - hashCode);

    // The stream must begin with a clear code on an empty table.
    clearHashTable(hashSize);
    output(clearCode, outs);

    outer_loop:
    while (true) {

      int index;

      int c = readNextPixel();

      if (c == EOF) break;

      // Packs the pixel above 12 bits and the prefix below them, giving a unique key per (prefix,
      // pixel) string.
      int fcode = (c << maxBits) + prefixCode;

      index = (c << hashCode) ^ prefixCode;
      // The string is already known, so the current prefix is extended.
      if (hashTable[index] == fcode) {
        prefixCode = codeTable[index];
        continue;
      } else if (hashTable[index] >= 0) {
        // Non-empty slot
        int disp = hashSize - index;
        // Collisions probe backwards by hashSize - index, wrapping around. Slot 0 uses a step of
        // 1.
        if (index == 0) {
          disp = 1;
        }

        int lzcode;


      inner_loop:
        while (true) {
          index -= disp;

          if (index < 0) {
            index += hashSize;
          }

          lzcode = hashTable[index];

          if (lzcode == fcode) {
            prefixCode = codeTable[index];
            continue outer_loop;
          }

          // An empty slot means a new string. index now points at the slot used for insertion
          // below.
          if (lzcode < 0) {
            break inner_loop;
          }

        }
      }

      outCode = prefixCode;

      output(outCode, outs);

      outCode = c;

      // At most 4096 codes exist. Once all are used, the table is cleared instead of growing.
      if (freeEntry < maxMaxCode) {
        codeTable[index] = freeEntry++;
        // Code -> hashTable
        hashTable[index] = fcode;
      } else {
        clearBlock(outs);
      }

      prefixCode = outCode;
    }
    // The last pending string, then the end code, ends the data.
    output(prefixCode, outs);
    output(endCode, outs);
  }

  /**
   * Encodes and writes pixel data
   */
  void encode(OutputStream os) throws IOException {
    // Layout is minimum code size byte, compressed sub-blocks, then a zero-length block.
    os.write(initCodeSize); // write "initial code size" byte

    remaining = width * height; // reset navigation variables
    pixelIndex = 0;

    // Codes start one bit wider than the minimum code size, for example 8 then 9.
    compress(initCodeSize + 1, os); // compress and write the pixel data

    os.write(0); // write block terminator
  }

  /**
   * Flush the packet to the stream, and reset the accumulator
   *
   * @param outs
   *          stream
   */
  void flushAccum(OutputStream outs) throws IOException {
    if (accumCount > 0) {
      // Each sub-block is prefixed with its length byte.
      outs.write(accumCount);
      outs.write(accum, 0, accumCount);

      accumCount = 0;
    }
  }

  void output(int code, OutputStream outs) throws IOException {

    // Keeps only bits not yet written. Codes are packed starting at the least significant bit.
    curAccum &= bitMasks[curBits];

    if (curBits > 0)
      curAccum |= (code << curBits);
    else
      curAccum = code;

    curBits += nBits;

    // Moves every complete byte into the packet.
    while (curBits >= 8) {
      addByte((byte) (curAccum & 0xff), outs);
      curAccum >>= 8;
      curBits -= 8;
    }

    // If the next entry is going to be too big for the code size,
    // then increase it, if possible.
    if (freeEntry > maxCode || clearFlag) {
      // After a clear, the width resets to initBits. Otherwise it grows by one, for example 9 to
      // 10 bits once freeEntry passes 511. At 12 bits maxCode becomes 4096 so the width stops
      // growing.
      if (clearFlag) {
        maxCode = maxValueForBits(nBits = initBits);
        clearFlag = false;
      } else {
        ++nBits;
        if (nBits == maxBits) {
          maxCode = maxMaxCode;
        } else {
          maxCode = maxValueForBits(nBits);
        }
      }
    }

    if (code == endCode) {
      // At EOF, write the rest of the buffer.
      while (curBits > 0) {
        addByte((byte) (curAccum & 0xff), outs);
        curAccum >>= 8;
        curBits -= 8;
      }

      // Writes the final partial sub-block so no data stays buffered.
      flushAccum(outs);
    }
  }
}
