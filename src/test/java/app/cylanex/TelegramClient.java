/*
 * Speaks the client side of the link's protocols over a raw socket and reports whether the reply
 * arrived intact. Any refusal on the SOCKS side gives false. A timeout, a closed stream or a
 * crypto error throws instead.
 */
package app.cylanex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;

import app.cylanex.stubs.TelegramStandIn;

/** What Telegram does through the proxy link: SOCKS5 with user and password, then obfuscated
 *  abridged MTProto with a req_pq_multi; true when the resPQ echoes the nonce. */
final class TelegramClient {
    static boolean exchange(int port, String user, String password, String host) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(15_000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // SOCKS5 greeting: version 5, one method offered, method 2 (user and password). The
            // server must pick method 2.
            out.write(new byte[] {5, 1, 2});
            if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 2) return false;
            // Sub-negotiation version 1. Each length is a single byte, so the user and password
            // must be ASCII and at most 255 bytes long.
            out.write(1);
            out.write(user.length());
            out.write(user.getBytes(StandardCharsets.US_ASCII));
            out.write(password.length());
            out.write(password.getBytes(StandardCharsets.US_ASCII));
            // The version byte of the auth reply is not checked; only a status of 0 counts as
            // success.
            in.readUnsignedByte();
            if (in.readUnsignedByte() != 0) return false;
            // CONNECT command (1), a reserved 0, then address type 3 (a domain name) followed by
            // its one-byte length.
            out.write(new byte[] {5, 1, 0, 3, (byte) host.length()});
            out.write(host.getBytes(StandardCharsets.US_ASCII));
            // Port in network byte order: 1 × 256 + 187 = 443.
            out.write(new byte[] {1, (byte) 187});
            // Ten bytes is the size of a reply carrying an IPv4 bound address; byte 1 is the
            // status.
            byte[] reply = new byte[10];
            in.readFully(reply);
            if (reply[1] != 0) return false;
            byte[] init = new byte[64];
            // Draws random headers until TgWebEngine.validRelayPrefix accepts one.
            do new SecureRandom().nextBytes(init); while (!TgWebEngine.validRelayPrefix(init));
            for (int index = 56; index < 60; index++) init[index] = (byte) 0xef;
            Cipher encrypt = TelegramStandIn.cipher(init, false);
            Cipher decrypt = TelegramStandIn.cipher(init, true);
            // The whole header is encrypted to advance the cipher stream. Only bytes 56 to 63 are
            // then replaced by their encrypted form, so bytes 0 to 55 go out in clear, as the peer
            // needs to derive its keys.
            byte[] sealed = encrypt.update(init);
            System.arraycopy(sealed, 56, init, 56, 8);
            out.write(init);
            TelegramProbe probe = new TelegramProbe();
            out.write(encrypt.update(probe.request()));
            TelegramProbe.Reply answer = probe.reply();
            byte[] chunk = new byte[41];
            while (!answer.complete()) {
                // Reads at most what the reply still needs, so no bytes past the expected answer
                // are taken from the stream.
                int read = in.read(chunk, 0, answer.remaining(chunk.length));
                if (read < 0) throw new IOException("closed");
                byte[] plain = decrypt.update(chunk, 0, read);
                answer.append(plain, plain.length);
            }
            return answer.valid();
        }
    }
}
