/*
 * Cuts an encrypted client stream into message-aligned pieces by reading length headers from the
 * matching plaintext, passing each piece to a Sink with a flag that marks a message end. State
 * persists across split() calls, so headers and bodies may straddle buffers; an unknown tag or an
 * invalid length turns it into a passthrough that forwards everything from then on. finish()
 * flushes held header bytes when the stream ends.
 */
package app.cylanex;

import java.io.IOException;

final class TgWebMsgSplitter {

    interface Sink {
        void write(byte[] data, int offset, int length, boolean messageEnd)
            throws IOException;
    }

    /**
     * 16 MiB per message including the header; longer lengths switch to passthrough.
     */
    private static final int LIMIT = 16_777_216;

    /**
     * header keeps plaintext bytes for decoding the length; encryptedHeader keeps the matching
     * encrypted bytes that still have to be forwarded.
     */
    private final byte[] header = new byte[4];
    private final byte[] encryptedHeader = new byte[4];
    private final boolean abridged;
    private int headerSize;
    /**
     * Body bytes still owed to the current message; 0 means the next byte starts a header.
     */
    private int remaining;
    private boolean passthrough;

    TgWebMsgSplitter(int tag) {
        abridged = tag == 0xefefefef;
        // Tags 0xeeeeeeee and 0xdddddddd use a 4-byte length; any other tag forwards data unsplit.
        passthrough = !(abridged || tag == 0xeeeeeeee || tag == 0xdddddddd);
    }

    /**
     * Plaintext is needed only when the buffer runs past the current body into a header; otherwise
     * callers may skip decrypting.
     */
    boolean needsPlaintext(int encryptedLength) {
        return !passthrough && encryptedLength > remaining;
    }

    void split(
        byte[] encrypted,
        byte[] plaintext,
        int encryptedLength,
        Sink sink
    ) throws IOException {
        // When plaintext is needed it must be at least as long as the encrypted data, with bytes
        // matching encrypted at the same offsets.
        if (encryptedLength < 0 || encryptedLength > encrypted.length
            || (needsPlaintext(encryptedLength)
                && (plaintext == null || encryptedLength > plaintext.length))) {
            throw new IllegalArgumentException("Invalid frame buffer length");
        }
        int encryptedOffset = 0;
        while (encryptedOffset < encryptedLength) {
            if (passthrough) {
                sink.write(
                    encrypted,
                    encryptedOffset,
                    encryptedLength - encryptedOffset,
                    true);
                return;
            }
            // Байты заголовка из этого буфера уходят вместе с телом сообщения.
            int chunkStart = encryptedOffset;
            if (remaining == 0) {
                // Header bytes kept from earlier buffers; they are written on their own because
                // this buffer's header bytes go out with the body from chunkStart.
                int encryptedKept = headerSize;
                while (encryptedOffset < encryptedLength
                    && headerSize < headerLength()) {
                    header[headerSize] = plaintext[encryptedOffset];
                    encryptedHeader[headerSize++] =
                        encrypted[encryptedOffset++];
                }
                // A header cut by the buffer end waits for the next call with headerSize kept.
                if (headerSize < headerLength()) return;

                int frameLength = payloadLength();
                // Abridged 0x7f ff ff ff gives 0xffffff words, over the limit, so held bytes and
                // the rest of the buffer are forwarded and splitting stops for good.
                if (frameLength <= 0
                    || frameLength > LIMIT - headerSize) {
                    if (encryptedKept > 0) {
                        sink.write(encryptedHeader, 0, encryptedKept, true);
                    }
                    headerSize = 0;
                    passthrough = true;
                    sink.write(
                        encrypted,
                        chunkStart,
                        encryptedLength - chunkStart,
                        true);
                    return;
                }
                remaining = frameLength;
                headerSize = 0;
                if (encryptedKept > 0) {
                    sink.write(encryptedHeader, 0, encryptedKept, false);
                }
            }
            // A message may end inside the buffer; the loop then reads the next header from the
            // bytes left.
            int chunk = Math.min(encryptedLength - encryptedOffset, remaining);
            remaining -= chunk;
            encryptedOffset += chunk;
            sink.write(
                encrypted,
                chunkStart,
                encryptedOffset - chunkStart,
                remaining == 0);
        }
    }

    private int headerLength() {
        if (!abridged) return 4;
        // In abridged mode the first byte decides: low 7 bits equal to 0x7f mean three more length
        // bytes follow.
        return headerSize != 0 && (header[0] & 0x7f) == 0x7f ? 4 : 1;
    }

    private int payloadLength() {
        if (abridged) {
            // Abridged lengths count 4-byte words: first byte 0x0a gives 40 bytes, and 7f 00 01 00
            // gives 256 words, 1024 bytes.
            int value = headerSize == 1 ? header[0] & 0x7f :
                (header[1] & 0xff) |
                    ((header[2] & 0xff) << 8) |
                    ((header[3] & 0xff) << 16);
            return value * 4;
        }
        // Little-endian with the top bit masked: 10 00 00 00 gives 16 bytes.
        return (header[0] & 0xff) |
            ((header[1] & 0xff) << 8) |
            ((header[2] & 0xff) << 16) |
            ((header[3] & 0x7f) << 24);
    }

    void finish(Sink sink) throws IOException {
        // A partial header goes out as a final piece; a body cut short yields a zero-length end
        // marker.
        if (headerSize > 0 || remaining > 0) {
            sink.write(encryptedHeader, 0, headerSize, true);
        }
        headerSize = 0;
        remaining = 0;
    }
}
