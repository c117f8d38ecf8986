/*
 * Builds one unencrypted MTProto request carrying a random 16-byte nonce and checks whether a
 * response echoes it, either from a whole byte array or by collecting the first 41 bytes of an
 * abridged-framed stream through Reply. Each instance has its own nonce, so a reply validates only
 * against the probe that sent the request.
 */
package app.cylanex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;

final class TelegramProbe {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int REQ_PQ_MULTI = 0xbe7e8ef1;
    private static final int RES_PQ = 0x05162463;

    private final byte[] nonce = new byte[16];

    TelegramProbe() {
        RANDOM.nextBytes(nonce);
    }

    byte[] request() {
        // Abridged length byte 0x0a (10 words, 40 bytes), zero auth key id, message id, body
        // length 20, constructor, nonce: 1+8+8+4+4+16 = 41.
        ByteBuffer request = ByteBuffer.allocate(41).order(ByteOrder.LITTLE_ENDIAN);
        request.put((byte) 0x0a).putLong(0L)
            .putLong(System.currentTimeMillis() / 1000 << 32)
            .putInt(20).putInt(REQ_PQ_MULTI).put(nonce);
        return request.array();
    }

    Reply reply() {
        return new Reply();
    }

    boolean accepts(byte[] reply) {
        return accepts(reply, 0);
    }

    private boolean accepts(byte[] reply, int offset) {
        // 40 bytes reach through the nonce, which ends at offset 24 + 16.
        if (reply.length - offset < 40) return false;
        ByteBuffer response = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
        if (response.getLong(offset) != 0 || response.getInt(offset + 20) != RES_PQ) {
            return false;
        }
        int difference = 0;
        // All 16 bytes fold into one value, so the loop does not stop at the first mismatch.
        for (int i = 0; i < nonce.length; i++) {
            difference |= nonce[i] ^ reply[offset + 24 + i];
        }
        return difference == 0;
    }

    final class Reply {
        private final byte[] prefix = new byte[41];
        private int length;

        boolean complete() {
            return length == prefix.length;
        }

        /**
         * Caps a copy so the prefix never exceeds 41 bytes; append() then copies that many from
         * the start of data.
         */
        int remaining(int offered) {
            return Math.min(offered, prefix.length - length);
        }

        void append(byte[] data, int count) {
            System.arraycopy(data, 0, prefix, length, count);
            length += count;
        }

        /// Первый байт — abridged-длина ответа в 4-байтных словах; за ним
        /// 40 байт начала ответа resPQ с проверяемым nonce.
        boolean valid() {
            int first = prefix[0] & 0xff;
            return complete()
                && first >= 10 && first < 127
                && accepts(prefix, 1);
        }
    }
}
