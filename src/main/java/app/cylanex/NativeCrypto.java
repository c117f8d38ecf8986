/*
 * Wraps cipher streams from the native cylanex_core library as Java objects, each owning a native
 * handle until close releases it. Calls either run one Stream over some input or transcode data
 * between a client and a remote Stream as a locked pair. Any native failure, shown as a null or
 * false result or a thrown error, closes the affected streams, so they cannot be used again. Pair
 * calls take both monitors in an order fixed when each Stream is created.
 */
package app.cylanex;

import java.util.Arrays;
import java.util.Objects;

public final class NativeCrypto {
    /**
     * Caps the length accepted by transcodeBuffer and the size up to which LocalProxy.growBuffer
     * doubles its buffer.
     */
    static final int BUFFER_BYTES = 16 * 1024;
    static {
        System.loadLibrary("cylanex_core");
    }

    private NativeCrypto() {}

    /**
     * Has an empty body; calling it initializes the class, which runs the static block and loads
     * the native library at a chosen moment.
     */
    public static void initialize() {}

    private static native long create(byte[] key, byte[] iv);
    private static native long createHandshake(byte[] first64, boolean direct);
    private static native byte[] apply(long stream, byte[] value);
    private static native boolean transcodeBufferNative(long client, long remote,
                                                         byte[] buffer, int length,
                                                         byte[] scratch);
    private static native byte[] transcodeNative(long client, long remote,
                                                 byte[] encryptedClient);
    private static native byte[][] transcodePacketNative(long client, long remote,
                                                         byte[] encryptedClient);
    private static native void release(long stream);
    public static native int[] parseHandshake(byte[] handshake, byte[] accepted);

    static Stream handshakeStream(byte[] handshake, boolean client) {
        // Only a 64-byte handshake is accepted; the client flag is passed to the native side as
        // its direct argument.
        if (handshake.length != 64) throw new IllegalArgumentException("Invalid handshake length");
        return new Stream(createHandshake(handshake, client));
    }

    static void encryptHandshakeTail(Stream client, byte[] handshake) {
        if (handshake.length != 64) throw new IllegalArgumentException("Invalid handshake length");
        // The whole 64 bytes go through the client stream, which advances its state by 64 bytes,
        // but only bytes 56 to 63 are copied back into the handshake; the encrypted temporary is
        // then zeroed.
        byte[] encrypted = client.update(handshake);
        System.arraycopy(encrypted, 56, handshake, 56, 8);
        Arrays.fill(encrypted, (byte) 0);
    }

    /** Native cipher stream. A pair must be transcoded under both of its locks. */
    public static final class Stream implements AutoCloseable {
        /**
         * Copy of the first handle, kept after close zeroes handle, so the lock order of a Stream
         * stays the same after it closes.
         */
        private final long order;
        private long handle;

        Stream(byte[] key, byte[] iv) { this(create(key, iv)); }

        private Stream(long pointer) {
            handle = pointer;
            // A zero pointer from the native side means creation failed.
            if (handle == 0) throw new IllegalStateException("Не удалось создать шифрование");
            order = handle;
        }

        private long openHandle() {
            if (handle == 0) throw new IllegalStateException("Соединение закрыто");
            return handle;
        }

        /** Runs the native cipher over the input; any failure closes the stream. */
        public synchronized byte[] update(byte[] input) {
            Objects.requireNonNull(input);
            // Throws once the stream has been closed.
            long value = openHandle();
            try {
                byte[] output = apply(value, input);
                if (output == null) throw new IllegalStateException("Не удалось обработать данные");
                return output;
            } catch (Throwable e) { close(); throw e; }
        }

        @Override
        public synchronized void close() {
            // Zeroing the handle makes a second close do nothing and makes later calls fail in
            // openHandle.
            if (handle != 0) { release(handle); handle = 0; }
        }
    }

    @FunctionalInterface
    private interface PairOperation<T> {
        T apply(long client, long remote, byte[] encryptedClient, int length, byte[] scratch);
    }
    /**
     * Transcodes the first length bytes of input between two distinct Streams.
     * @param scratch optional separate array, at least length bytes long
     */
    static void transcodeBuffer(Stream client, Stream remote,
                                byte[] input, int length, byte[] scratch) {
        // Rejects a negative length, a length over the input or over 16384 bytes, and a scratch
        // array that aliases input or is shorter than length; for example, a length of 20000
        // throws before any lock is taken.
        if (length < 0 || length > input.length || length > BUFFER_BYTES
                || scratch != null && (scratch == input || length > scratch.length)) {
            throw new IllegalArgumentException("Invalid transcode buffer");
        }
        withPair(client, remote, input, length, scratch, NativeCrypto::transcodeBuffer);
    }

    private static Boolean transcodeBuffer(long client, long remote,
                                           byte[] input, int length, byte[] scratch) {
        // Maps a false result to null, so withPair treats it as a failure and closes both streams.
        return transcodeBufferNative(client, remote, input, length, scratch) ? Boolean.TRUE : null;
    }

    /** Returns the transcoded client bytes; a native failure throws and closes both streams. */
    public static byte[] transcode(Stream client, Stream remote,
                                   byte[] encryptedClient) {
        // The whole array is transcoded, and no scratch array is used.
        return withPair(client, remote, encryptedClient, encryptedClient.length, null,
                (first, second, input, length, scratch) -> transcodeNative(first, second, input));
    }

    /** Transcodes a packet into the parts returned by the native side. */
    public static byte[][] transcodePacket(Stream client, Stream remote,
                                           byte[] encryptedClient) {
        return withPair(client, remote, encryptedClient, encryptedClient.length, null,
                (first, second, input, length, scratch) -> transcodePacketNative(first, second, input));
    }

    private static <T> T withPair(Stream first, Stream second, byte[] input,
                                  int length, byte[] scratch,
                                  PairOperation<T> operation) {
        // Two distinct objects are required, because the pair takes one monitor from each.
        if (first == second) throw new IllegalStateException("Нужны два разных потока");
        // Locks are always taken in handle order to avoid deadlocks between pairs.
        Stream lower = first.order < second.order ? first : second;
        Stream higher = lower == first ? second : first;
        synchronized (lower) {
            synchronized (higher) {
                // Input is checked only once both monitors are held, so even a null input takes
                // the locks first.
                Objects.requireNonNull(input);
                long client = first.openHandle(), remote = second.openHandle();
                try {
                    T output = operation.apply(client, remote, input, length, scratch);
                    if (output == null) throw new IllegalStateException("Не удалось обработать данные");
                    return output;
                } catch (Throwable e) { first.close(); second.close(); throw e; }
            }
        }
    }
}
