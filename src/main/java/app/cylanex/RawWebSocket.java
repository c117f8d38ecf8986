/*
 * Opens a client WebSocket over plain TCP port 80 and carries binary messages over it.
 * cloudflare80 resolves the host, connects, sends the upgrade request and checks the 101 answer,
 * all within one time budget. It then returns the socket with no read timeout. Writers share the
 * FrameOutput monitor: send writes a whole message, writeFragment builds one from pieces, and
 * flush pushes buffered bytes out. read takes no lock; it parses frame headers, answers ping and
 * close frames itself and returns data payload bytes as a stream. closed, set by a peer close or
 * by abort, stops both directions.
 */
package app.cylanex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * HTTP/1.1 WebSocket на обычном TCP:80 (без TLS).
 */
public class RawWebSocket {

    private static final int OP_CONT = 0x0;
    private static final int OP_TEXT = 0x1;
    private static final int OP_BINARY = 0x2;
    private static final int OP_CLOSE = 0x8;
    private static final int OP_PING = 0x9;
    private static final int OP_PONG = 0xA;
    /**
     * Caps a single frame, and also the running total of one fragmented message.
     */
    private static final int MAX_MESSAGE_BYTES = 16 * 1024 * 1024;
    private static final int READ_BYTES = 4096;
    /**
     * The write buffer starts at this size and ensurePayloadCapacity may grow it once to
     * MAX_WRITE_BYTES.
     */
    private static final int INITIAL_WRITE_BYTES = 2048;
    private static final int MAX_WRITE_BYTES = 8192;

    private static final SecureRandom rng = new SecureRandom();

    private final Socket socket;
    private final InputStream in;
    private final FrameOutput out;
    /**
     * One array is reused for every outgoing mask; writeFrame refills it with random bytes for
     * each frame while holding the out lock.
     */
    private final byte[] sendMask = new byte[4];
    /**
     * Allocated on first use at 125 bytes, the largest control payload read accepts, and reused
     * for every ping and close.
     */
    private byte[] controlPayload;
    /**
     * True between a non-final writeFragment call and the final one; send refuses to start a
     * message while this is set.
     */
    private boolean sendingFragments;
    /**
     * True after a data frame without FIN, so the next data frame must be a continuation.
     */
    private boolean receivingFragments;
    /**
     * Set by writeFrame so that flush only touches the socket when frame bytes were written.
     */
    private boolean outputPending;
    /**
     * Payload bytes of the current data frame not yet returned; read hands these out before it
     * parses another header.
     */
    private int frameRemaining;
    /**
     * Sum of the frame lengths of the current message; it is reset to zero when the FIN frame
     * arrives.
     */
    private int messageBytes;
    private volatile boolean closed = false;
    /**
     * A System.nanoTime value after which reads fail; 0 means no deadline.
     */
    private long readDeadline;

    /**
     * Thrown for 301, 302, 303, 307 and 308 handshake answers so the caller gets the status code;
     * the socket is already closed by then.
     */
    public static class WsRedirectException extends IOException {
        public final int statusCode;
        public WsRedirectException(int statusCode) {
            super("Redirect " + statusCode);
            this.statusCode = statusCode;
        }
    }

    RawWebSocket(Socket sock) throws IOException {
        socket = sock;
        in = new BufferedInputStream(new FilterInputStream(sock.getInputStream()) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // Inside this anonymous stream, `in` is the inherited socket stream, not the outer
                // field. Each bulk read re-arms SO_TIMEOUT with the time left, so one blocking
                // read cannot outlast the deadline. BufferedInputStream fills through this method,
                // so single-byte reads are limited too.
                if (readDeadline != 0) sock.setSoTimeout(remainingMillis(readDeadline));
                return in.read(buffer, offset, length);
            }
        }, READ_BYTES);
        out = new FrameOutput(sock.getOutputStream());
    }

    /**
     * Sets a deadline timeoutMs from now for all later reads. It is checked by read, readByte and
     * readControl, and by the read override above.
     */
    void setReadDeadline(int timeoutMs) {
        readDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
    }

    private static int remainingMillis(long deadline) throws SocketTimeoutException {
        final long nanos = deadline - System.nanoTime();
        if (nanos <= 0) throw new SocketTimeoutException("WebSocket deadline");
        // Rounds down to whole milliseconds but never returns 0, because setSoTimeout(0) means
        // wait forever; 0.4 ms left becomes 1.
        return (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(nanos));
    }

    /**
     * Fails fast when the deadline has passed, even if buffered bytes could still be read without
     * touching the socket.
     */
    private void enforceReadDeadline() throws SocketTimeoutException {
        if (readDeadline != 0 && readDeadline - System.nanoTime() <= 0) {
            throw new SocketTimeoutException("WebSocket read deadline");
        }
    }

    /**
     * One deadline covers DNS, connect and reading the handshake answer; each step gets only the
     * time that is left. Any exception closes the socket before it is rethrown.
     */
    static RawWebSocket cloudflare80(String host, int timeoutMs) throws Exception {
        final long overallDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        final Socket sock = new Socket();
        try {
            final String ip = Dns.resolve(host, remainingMillis(overallDeadline));
            if (ip == null) throw new IOException("DNS: " + host);
            sock.connect(new InetSocketAddress(ip, 80), remainingMillis(overallDeadline));
            sock.setTcpNoDelay(true);
            sock.setKeepAlive(true);

            final RawWebSocket ws = new RawWebSocket(sock);
            ws.readDeadline = overallDeadline;
            // The key is 16 random bytes in Base64; the Sec-WebSocket-Accept value the server must
            // return is computed from it up front.
            final byte[] keyRaw = new byte[16];
            rng.nextBytes(keyRaw);
            final String key = Base64.getEncoder().encodeToString(keyRaw);
            final String expectedAccept = websocketAccept(key);

            final StringBuilder req = new StringBuilder()
                    .append("GET /apiws HTTP/1.1\r\n")
                    .append("Host: ").append(host).append("\r\n")
                    .append("Upgrade: websocket\r\n")
                    .append("Connection: Upgrade\r\n")
                    .append("Sec-WebSocket-Key: ").append(key).append("\r\n")
                    .append("Sec-WebSocket-Version: 13\r\n")
                    .append("Sec-WebSocket-Protocol: binary\r\n")
                    .append("Origin: https://web.telegram.org\r\n")
                    .append("User-Agent: Mozilla/5.0 (Linux; Android 14; Mobile) ")
                    .append("AppleWebKit/537.36 Chrome/131.0 Mobile Safari/537.36\r\n")
                    .append("\r\n");
            ws.out.write(req.toString().getBytes("UTF-8"));
            ws.out.flush();

            int status = 0;
            String statusLine = "";
            String upgradeHeader = "";
            String connectionHeader = "";
            String acceptHeader = "";
            int headerLines = 0;
            int headerChars = 0;
            boolean firstLine = true;
            while (true) {
                ws.enforceReadDeadline();
                final String line = readLine(ws.in);
                if (line == null) throw new IOException("Incomplete WebSocket upgrade");
                if (line.isEmpty()) break;
                // Allows at most 64 header lines and 64 KiB of header text in total; readLine
                // separately caps each line at 8192 chars.
                if (++headerLines > 64 || (headerChars += line.length()) > 64 * 1024) {
                    throw new IOException("WS response headers too large");
                }
                if (firstLine) {
                    statusLine = line;
                    firstLine = false;
                    // "HTTP/1.1 101 Switching Protocols" splits into three parts, with p[1] =
                    // "101". A code that cannot be parsed leaves status at 0, which fails the
                    // check below.
                    final String[] p = line.split(" ", 3);
                    if (p.length >= 2) {
                        try { status = Integer.parseInt(p[1]); } catch (NumberFormatException ignored) {}
                    }
                    continue;
                }

                final int colon = line.indexOf(':');
                // Lines with nothing before the colon are skipped. For a repeated header, the last
                // value wins.
                if (colon <= 0) continue;
                final String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
                final String value = line.substring(colon + 1).trim();
                if ("upgrade".equals(name)) upgradeHeader = value;
                else if ("connection".equals(name)) connectionHeader = value;
                else if ("sec-websocket-accept".equals(name)) acceptHeader = value;
            }

            if (status != 101) {
                ws.closeQuiet();
                if (status == 301 || status == 302 || status == 303
                        || status == 307 || status == 308) {
                    throw new WsRedirectException(status);
                }
                String detail = statusLine != null && !statusLine.isEmpty()
                        ? " (" + statusLine + ")" : "";
                throw new IOException("WS handshake failed: " + status + detail);
            }
            // The upgrade needs all three: Upgrade equal to websocket, a Connection header listing
            // upgrade, and the accept hash computed earlier.
            if (!"websocket".equalsIgnoreCase(upgradeHeader)
                    || !containsUpgrade(connectionHeader)
                    || !constantTimeEquals(expectedAccept, acceptHeader)) {
                ws.closeQuiet();
                throw new IOException("Invalid WebSocket upgrade response");
            }
            // A handshake that completes after the deadline still fails. After this, reads block
            // without limit until setReadDeadline is called.
            ws.enforceReadDeadline();
            ws.readDeadline = 0;
            sock.setSoTimeout(0);
            return ws;
        } catch (Exception e) {
            try { sock.close(); } catch (Exception ignored) {}
            throw e;
        }
    }

    /**
     * Splits on commas, so "keep-alive, Upgrade" matches; an empty header does not.
     */
    static boolean containsUpgrade(String connection) {
        for (final String token : connection.split(",")) {
            if ("upgrade".equalsIgnoreCase(token.trim())) return true;
        }
        return false;
    }

    /**
     * The server must return the Base64 SHA-1 of the key joined with the protocol's fixed GUID.
     */
    private static String websocketAccept(String key) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-1");
        final byte[] hash = digest.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                .getBytes("ISO-8859-1"));
        return Base64.getEncoder().encodeToString(hash);
    }

    /**
     * Trims both values and compares their bytes with MessageDigest.isEqual; a null on either side
     * counts as unequal.
     */
    private static boolean constantTimeEquals(String expected, String actual) {
        if (expected == null || actual == null) return false;
        try {
            return MessageDigest.isEqual(expected.trim().getBytes("US-ASCII"),
                    actual.trim().getBytes("US-ASCII"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads bytes as Latin-1 chars up to LF and drops one trailing CR. At end of stream it returns
     * any partial line, and returns null only when nothing was read.
     */
    private static String readLine(InputStream stream) throws IOException {
        final StringBuilder line = new StringBuilder();
        int value;
        while ((value = stream.read()) != -1) {
            if (value == '\n') {
                if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                    line.setLength(line.length() - 1);
                }
                return line.toString();
            }
            line.append((char) value);
            if (line.length() > 8192) throw new IOException("WS header line too long");
        }
        return line.length() > 0 ? line.toString() : null;
    }

    /**
     * Sends the whole message as one final binary frame and flushes it at once. It refuses while a
     * fragmented message is open, because the frames would interleave.
     */
    public void send(byte[] data) throws IOException {
        synchronized (out) {
            requireOpen();
            if (sendingFragments) throw new IOException("Incomplete outgoing WebSocket message");
            writeFrame(OP_BINARY, true, data, 0, data.length);
            flush();
        }
    }

    /**
     * The first call opens a binary frame and later calls continue it; the call with finalFragment
     * true ends the message. Nothing is flushed here, so callers must call flush.
     */
    void writeFragment(byte[] data, int offset, int length, boolean finalFragment)
            throws IOException {
        synchronized (out) {
            requireOpen();
            final int opcode = sendingFragments ? OP_CONT : OP_BINARY;
            writeFrame(opcode, finalFragment, data, offset, length);
            sendingFragments = !finalFragment;
        }
    }

    void flush() throws IOException {
        synchronized (out) {
            if (outputPending) {
                out.flush();
                outputPending = false;
            }
        }
    }

    /**
     * Returns up to buffer.length payload bytes, never crossing a frame boundary. Control frames
     * and empty data frames are handled in the loop, which then reads on. Returns -1 once closed.
     */
    int read(byte[] buffer) throws IOException {
        if (buffer.length == 0) throw new IllegalArgumentException("Empty WebSocket buffer");
        while (!closed) {
            enforceReadDeadline();
            if (frameRemaining > 0) {
                final int read = in.read(buffer, 0, Math.min(buffer.length, frameRemaining));
                if (read < 0) throw new IOException("Incomplete WebSocket frame");
                frameRemaining -= read;
                return read;
            }

            final int first = readByte();
            final int second = readByte();
            final boolean fin = (first & 0x80) != 0;
            final int opcode = first & 0x0F;
            final boolean masked = (second & 0x80) != 0;
            final long encodedLength = second & 0x7F;
            // Reserved bits must be zero, and frames from the server must not be masked.
            if ((first & 0x70) != 0 || masked) {
                throw new IOException("Invalid WebSocket frame flags");
            }
            if (opcode != OP_CONT && opcode != OP_TEXT && opcode != OP_BINARY
                    && opcode != OP_CLOSE && opcode != OP_PING && opcode != OP_PONG) {
                throw new IOException("Invalid WebSocket opcode");
            }
            // Opcodes 8 and above have bit 3 set, which marks close, ping and pong.
            final boolean control = (first & 0x08) != 0;
            if (control && encodedLength >= 126) {
                throw new IOException("Extended control frame");
            }

            long length = encodedLength;
            // Lengths must use the shortest form. A 126 marker with a 16-bit value below 126, or a
            // 127 marker with a 64-bit value below 65536, is rejected. The top bit of a 64-bit
            // length must be clear.
            if (length == 126) {
                length = ((long) readByte() << 8) | readByte();
                if (length < 126) throw new IOException("Non-minimal WebSocket length");
            } else if (length == 127) {
                length = readByte();
                if (length >= 0x80) throw new IOException("Invalid WebSocket length");
                for (int i = 1; i < 8; i++) length = (length << 8) | readByte();
                if (length < 0x10000) throw new IOException("Non-minimal WebSocket length");
            }
            if (length > MAX_MESSAGE_BYTES) throw new IOException("WS frame too large: " + length);

            if (control) {
                // A one-byte close payload is rejected because it cannot hold a two-byte status
                // code.
                if (!fin || length > 125 || (opcode == OP_CLOSE && length == 1)) {
                    throw new IOException("Invalid WebSocket control frame");
                }
                readControl(opcode, (int) length);
                continue;
            }

            final boolean continuation = opcode == OP_CONT;
            // A continuation frame is valid only inside a fragmented message, and a new text or
            // binary frame only outside one.
            if (receivingFragments != continuation) {
                throw new IOException("Unexpected WebSocket data frame");
            }
            // For example, fragments of 10 MiB and then 7 MiB fail on the second frame, because
            // the 17 MiB total exceeds the 16 MiB cap.
            messageBytes += (int) length;
            if (messageBytes > MAX_MESSAGE_BYTES) throw new IOException("WS message too large");
            receivingFragments = !fin;
            if (fin) messageBytes = 0;
            frameRemaining = (int) length;
        }
        return -1;
    }

    private int readByte() throws IOException {
        enforceReadDeadline();
        final int value = in.read();
        if (value < 0) throw new IOException("EOF");
        return value;
    }

    private void readControl(int opcode, int length) throws IOException {
        if (controlPayload == null) controlPayload = new byte[125];
        int offset = 0;
        // The whole payload is read first, so the stream stays aligned on the next frame header.
        while (offset < length) {
            enforceReadDeadline();
            final int read = in.read(controlPayload, offset, length - offset);
            if (read < 0) throw new IOException("Incomplete WebSocket control frame");
            offset += read;
        }

        if (opcode == OP_PING) {
            // The pong echoes the ping payload. It takes the out lock so its bytes do not mix with
            // a frame another thread is writing.
            synchronized (out) {
                requireOpen();
                writeFrame(OP_PONG, true, controlPayload, 0, length);
                flush();
            }
        } else if (opcode == OP_CLOSE) {
            // closed is set first so that other send and read calls stop. The reply echoes only
            // the status code, at most 2 bytes. Write errors are ignored, and the socket is closed
            // either way.
            closed = true;
            try {
                synchronized (out) {
                    writeFrame(OP_CLOSE, true, controlPayload, 0, Math.min(2, length));
                    flush();
                }
            } catch (IOException ignored) {
            } finally {
                closeQuiet();
            }
        }
    }

    /** Немедленно закрывает сокет даже во время блокирующего send(). */
    public void abort() {
        // Setting closed before closing the socket makes later calls fail in requireOpen. Closing
        // the socket breaks a send or read that is blocked on it.
        closed = true;
        closeQuiet();
    }

    private void closeQuiet() {
        try { socket.close(); } catch (Exception ignored) {}
    }

    private void requireOpen() throws IOException {
        if (closed) throw new IOException("closed");
    }

    private void writeFrame(int opcode, boolean finalFragment, byte[] data, int offset, int length)
            throws IOException {
        // Every client frame is masked, which is why 0x80 is ORed into each length byte below.
        // Lengths under 126 fit in that byte. Lengths up to 65535 use marker 126 plus 2 bytes.
        // Larger lengths use marker 127 plus 8 bytes, whose upper four bytes are zero because
        // length is an int.
        rng.nextBytes(sendMask);
        out.write(opcode | (finalFragment ? 0x80 : 0));
        if (length < 126)
            out.write(length | 0x80);
        else if (length < 65536) {
            out.write(126 | 0x80);
            out.write(length >>> 8);
            out.write(length);
        } else {
            out.write(127 | 0x80);
            for (int i = 56; i >= 0; i -= 8) out.write((int) ((long) length >>> i));
        }
        out.write(sendMask);
        outputPending = true;
        out.ensurePayloadCapacity(length);
        out.writeMasked(data, offset, length, sendMask);
    }

    private static final class FrameOutput extends BufferedOutputStream {
        FrameOutput(OutputStream output) {
            super(output, INITIAL_WRITE_BYTES);
        }

        /**
         * Grows the buffer once, to 8192, when the payload does not fit in the free space; it
         * never shrinks. For example, with 100 bytes buffered, a 3000-byte payload grows the
         * buffer from 2048 to 8192.
         */
        void ensurePayloadCapacity(int length) {
            if (buf.length < MAX_WRITE_BYTES && length > buf.length - count) {
                buf = Arrays.copyOf(buf, MAX_WRITE_BYTES);
            }
        }

        /**
         * Masks straight into the buffer and writes the buffer out whenever it is full, so no
         * masked copy of the payload is made. Each byte's mask is its distance from offset modulo
         * 4; a chunk starting at written = 5 begins with mask[1].
         */
        void writeMasked(byte[] data, int offset, int length, byte[] mask) throws IOException {
            for (int written = 0; written < length;) {
                if (count == buf.length) {
                    out.write(buf, 0, count);
                    count = 0;
                }
                final int chunk = Math.min(buf.length - count, length - written);
                final byte[] target = buf;
                int destination = count;
                int index = offset + written;
                final int end = index + chunk;
                final byte mask0 = mask[written & 3];
                final byte mask1 = mask[(written + 1) & 3];
                final byte mask2 = mask[(written + 2) & 3];
                final byte mask3 = mask[(written + 3) & 3];
                // Handles four bytes per pass; the loop after it handles the last 0 to 3 bytes
                // with the same position-based mask.
                while (index <= end - 4) {
                    target[destination++] = (byte) (data[index++] ^ mask0);
                    target[destination++] = (byte) (data[index++] ^ mask1);
                    target[destination++] = (byte) (data[index++] ^ mask2);
                    target[destination++] = (byte) (data[index++] ^ mask3);
                }
                for (; index < end; index++, destination++) {
                    target[destination] = (byte) (data[index] ^ mask[(index - offset) & 3]);
                }
                count += chunk;
                written += chunk;
            }
        }
    }
}
