/*
 * Rebuilds a new APK by replaying a patch stream against an old APK and writing exactly newSize
 * bytes to the output file. After checking the header, apply reads commands that either copy a
 * range from the old file or take literal bytes from the patch. It then rejects leftover patch
 * bytes and syncs the file to storage.
 */
package app.cylanex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;

final class ApkPatch {
  /**
   * APK_LIMIT is 128 << 20 = 134,217,728 bytes (128 MiB), and PATCH_LIMIT is 16 << 20 bytes (16
   * MiB).
   */
  static final long APK_LIMIT = 128L << 20, PATCH_LIMIT = 16L << 20;
  private static final int MAGIC = 0x564C5031;
  static void apply(File oldApk, File patch, File out, long newSize) throws IOException {
    if (newSize <= 0 || newSize > APK_LIMIT) throw new IOException("Invalid APK size");
    try (RandomAccessFile oldFile = new RandomAccessFile(oldApk, "r");
         DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(patch)));
         FileOutputStream fileOut = new FileOutputStream(out);
         BufferedOutputStream output = new BufferedOutputStream(fileOut)) {
      // The header is a 4-byte magic value followed by an 8-byte output size, which must equal the
      // newSize the caller expects.
      if (in.readInt() != MAGIC || in.readLong() != newSize) throw new IOException("Invalid patch");
      long remaining = newSize; byte[] buffer = new byte[65536];
      // Each command: type (0 = copy from old APK, 1 = literal bytes), optional offset, length.
      while (remaining > 0) {
        int command = in.readUnsignedByte();
        long offset = command == 0 ? in.readLong() : 0;
        int length = in.readInt();
        // A length above remaining would overshoot the declared size, so with 100 bytes left a
        // length of 101 is rejected and the output never grows past newSize.
        if (length <= 0 || length > remaining || (command != 0 && command != 1)) throw new IOException("Invalid patch command");
        long size = length;
        if (command == 0) {
          // The check is written as offset > length() - length rather than offset + length >
          // length(), so a huge offset cannot overflow the sum.
          if (offset < 0 || offset > oldFile.length() - length) throw new IOException("Invalid copy range");
          oldFile.seek(offset);
        }
        while (length > 0) {
          // Interruption is checked before each chunk of up to 64 KiB, so a cancelled update stops
          // promptly instead of finishing a long copy.
          if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
          int part = Math.min(length, buffer.length);
          if (command == 0) oldFile.readFully(buffer, 0, part);
          else in.readFully(buffer, 0, part);
          output.write(buffer, 0, part);
          length -= part;
        }
        remaining -= size;
      }
      // Once exactly newSize bytes have been produced, any extra byte means the patch does not
      // belong to this size.
      if (in.read() != -1) throw new IOException("Trailing patch data");
      // The stream is flushed before the sync so that buffered bytes are on disk before apply
      // returns.
      output.flush(); fileOut.getFD().sync();
    }
  }
}
