/*
 * Runs the server side of a SOCKS5 handshake on an accepted client socket, requiring
 * username/password authentication, then exposes the requested destination for building a VLESS
 * request header. authenticate() reads and answers each stage in order, reports progress to the
 * proxy through record(), and returns null on any rejection after sending the matching reply. The
 * returned object keeps the client's output stream so reply() can send the final SOCKS answer once
 * the upstream status is known.
 */
package app.cylanex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

/// Разбор SOCKS5-запроса с парольной аутентификацией и запись VLESS-заголовка
/// для запрошенного адреса.
final class SocksRequest {

    /**
     * Fixed user name compared against the client's; only the password comes from the caller.
     */
    private static final byte[] USER = "cylanex".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PASSWORD_METHOD = {5, 2};
    private static final byte[] NO_METHOD = {5, -1};
    private static final byte[] ACCEPT = {1, 0};
    private static final byte[] DENY = {1, 1};
    private static final byte[] CONNECTED = {5, 0, 0, 1, 0, 0, 0, 0, 0, 0};

    final int port;
    private final int addressType;
    private final byte[] address;
    private final OutputStream output;

    private SocksRequest(int port, int addressType, byte[] address, OutputStream output) {
        this.port = port;
        this.addressType = addressType;
        this.address = address;
        this.output = output;
    }

    /// @return null, если согласование, аутентификация или разбор запроса не удались.
    static SocksRequest authenticate(
        LocalProxy proxy, Socket client, byte[] password) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();

        // Scratch buffer reused across stages: at least four bytes for the request header, and
        // sized to the password so a password of equal length can be read into it.
        byte[] header = new byte[Math.max(password.length, 4)];
        in.readFully(header, 0, 2);
        if (header[0] != 5) return null;

        int methods = header[1] & 0xff;
        // Method lists longer than the scratch buffer get their own array; shorter ones reuse it.
        byte[] offered = methods <= header.length ? header : new byte[methods];
        in.readFully(offered, 0, methods);
        boolean hasPassword = false;
        // Method 2 is username/password; the client goes on only if it lists it.
        for (int i = 0; i < methods; i++) hasPassword |= offered[i] == 2;
        proxy.record(client, hasPassword ? LocalProxy.Step.CREDENTIALS : LocalProxy.Step.REJECTED);
        out.write(hasPassword ? PASSWORD_METHOD : NO_METHOD);
        if (!hasPassword) return null;

        in.readFully(header, 0, 2);
        if (header[0] != 1) return null;
        byte[] user = bytes(in, header[1] & 0xff);
        int passLength = in.readUnsignedByte();
        // When the lengths match, the scratch buffer receives the password, so the zero fill below
        // also clears it.
        byte[] pass = passLength == header.length ? header : new byte[passLength];
        boolean authenticated;
        try {
            in.readFully(pass);
            // The single & evaluates both comparisons whatever the first one returns.
            authenticated = MessageDigest.isEqual(USER, user) &
                MessageDigest.isEqual(password, pass);
        } finally {
            Arrays.fill(pass, (byte) 0);
        }
        proxy.record(client,
            authenticated ? LocalProxy.Step.AUTHENTICATED : LocalProxy.Step.REJECTED);
        out.write(authenticated ? ACCEPT : DENY);
        if (!authenticated) return null;

        in.readFully(header, 0, 4);
        // Version must be 5 and the reserved byte 0.
        if (header[0] != 5 || header[2] != 0) return null;
        int command = header[1] & 0xff;
        int type = header[3] & 0xff;
        byte[] address = switch (type) {
            case 1 -> bytes(in, 4);
            case 3 -> bytes(in, in.readUnsignedByte());
            case 4 -> bytes(in, 16);
            // Unknown address types get SOCKS reply 8, address type not supported, and end the
            // request.
            default -> {
                reply(out, 8);
                yield null;
            }
        };
        if (address == null || address.length == 0) {
            // A zero-length domain also gets reply 8; a null address already had its reply sent
            // inside the switch.
            if (address != null) reply(out, 8);
            return null;
        }
        // The port is read before the command is checked, so the whole request is consumed; bytes
        // 0x01 0xBB give port 443.
        in.readFully(header, 0, 2);
        int port = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
        // Only command 1, CONNECT, is accepted; others get reply 7.
        if (command != 1) {
            reply(out, 7);
            return null;
        }
        proxy.record(client, LocalProxy.Step.ROUTING);
        return new SocksRequest(port, type, address, out);
    }

    /**
     * Domains come back as sent; IPv4 and IPv6 bytes become their literal text without a name
     * lookup.
     */
    String host() throws UnknownHostException {
        return addressType == 3
            ? new String(address, StandardCharsets.US_ASCII)
            : InetAddress.getByAddress(address).getHostAddress();
    }

    void writeVlessHeader(OutputStream out, UUID vless) throws IOException {
        // 22 bytes cover version, 16-byte UUID, add-on length, command, 2-byte port and address
        // type; a domain adds a length byte, so "a.b" needs 22 + 3 + 1 = 26 bytes.
        ByteBuffer head = ByteBuffer.allocate(22 + address.length +
            (addressType == 3 ? 1 : 0));
        head.put((byte) 0).putLong(vless.getMostSignificantBits())
            .putLong(vless.getLeastSignificantBits());
        head.put((byte) 0).put((byte) 1).putShort((short) port);
        // SOCKS address types 1, 3 and 4 become 1, 2 and 3 in the VLESS header.
        head.put(switch (addressType) {
            case 1 -> (byte) 1;
            case 3 -> (byte) 2;
            default -> (byte) 3;
        });
        if (addressType == 3) {
            head.put((byte) address.length);
        }
        head.put(address);
        out.write(head.array());
    }

    void reply(int status) throws IOException {
        reply(output, status);
    }

    private static void reply(OutputStream out, int status) throws IOException {
        // Status 0 sends the success reply; any other value goes into the reply field, with the
        // bound address left as IPv4 zeros.
        byte[] response = status == 0 ? CONNECTED
            : new byte[]{5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0};
        out.write(response);
    }

    private static byte[] bytes(DataInputStream in, int length) throws IOException {
        byte[] value = new byte[length];
        in.readFully(value);
        return value;
    }
}
