/*
 * Stand-in for the Xray core (libxray_exec.so), started as `run -format json -config stdin:`. It
 * reads the config from stdin and listens on each inbound's filesystem socket: a "vless" inbound
 * takes the VLESS request header from one of its clients, answers with the VLESS response header
 * and connects to the requested target; a "dokodemo-door" inbound forwards to its address and
 * port. The routing rules pick the outbound as Xray would (the vpn@ user to "vpn", the rest to the
 * first outbound), but a whole Xray is not rebuilt: every outbound reaches its target directly on
 * this machine. Host.installXray writes the executable that starts it.
 */
package app.cylanex.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XrayStandIn {
    public static void main(String[] arguments) throws Exception {
        if (arguments.length < 5 || !"run".equals(arguments[0]) || !"stdin:".equals(arguments[4])) {
            System.err.println("usage: run -format json -config stdin:");
            System.exit(2);
        }
        JSONObject config = new JSONObject(new String(System.in.readAllBytes(), StandardCharsets.UTF_8));
        JSONArray inbounds = config.getJSONArray("inbounds");
        for (int index = 0; index < inbounds.length(); index++) listen(inbounds.getJSONObject(index));
        Thread.currentThread().join();
    }

    private static void listen(JSONObject inbound) throws Exception {
        Path path = Path.of(inbound.getString("listen"));
        Files.deleteIfExists(path);
        // A socket address holds at most 107 bytes, and a test's data directory can be longer, so
        // the socket is bound relative to the working directory that XrayEngine gives the core.
        Path directory = Path.of("").toAbsolutePath();
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path.startsWith(directory) ? directory.relativize(path) : path));
        JSONObject settings = inbound.getJSONObject("settings");
        Map<UUID, String> users = new HashMap<>();
        JSONArray clients = settings.optJSONArray("clients");
        for (int index = 0; clients != null && index < clients.length(); index++) {
            JSONObject client = clients.getJSONObject(index);
            users.put(UUID.fromString(client.getString("id")), client.optString("email"));
        }
        boolean vless = "vless".equals(inbound.getString("protocol"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    SocketChannel channel = server.accept();
                    Thread session = new Thread(() -> {
                        try (channel) {
                            InputStream in = input(channel);
                            OutputStream out = output(channel);
                            if (vless) vless(in, out, users);
                            else forward(in, out, settings.getString("address"), settings.getInt("port"));
                        } catch (Exception ended) {
                            // The client left or asked for something unreachable.
                        }
                    }, "xray-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "xray-accept");
        accept.start();
    }

    private static void vless(InputStream input, OutputStream out, Map<UUID, String> users)
            throws Exception {
        DataInputStream in = new DataInputStream(input);
        if (in.readUnsignedByte() != 0) return;
        UUID id = new UUID(in.readLong(), in.readLong());
        if (!users.containsKey(id)) return;
        in.readFully(new byte[in.readUnsignedByte()]);
        if (in.readUnsignedByte() != 1) return;
        int port = in.readUnsignedShort();
        int type = in.readUnsignedByte();
        byte[] address = new byte[type == 2 ? in.readUnsignedByte() : type == 1 ? 4 : 16];
        in.readFully(address);
        String host = type == 2 ? new String(address, StandardCharsets.US_ASCII)
                : InetAddress.getByAddress(address).getHostAddress();
        out.write(new byte[] {0, 0});
        out.flush();
        forward(in, out, host, port);
    }

    private static void forward(InputStream in, OutputStream out, String host, int port)
            throws Exception {
        try (Socket remote = new Socket(host, port)) {
            Thread upload = new Thread(() -> {
                try {
                    in.transferTo(remote.getOutputStream());
                    remote.shutdownOutput();
                } catch (IOException ignored) {
                }
            }, "xray-upload");
            upload.setDaemon(true);
            upload.start();
            remote.getInputStream().transferTo(out);
        }
    }

    /** Stream views of a blocking channel that read and write without a shared lock. */
    private static InputStream input(SocketChannel channel) {
        return new InputStream() {
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
            }

            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                return length == 0 ? 0 : channel.read(ByteBuffer.wrap(buffer, offset, length));
            }
        };
    }

    private static OutputStream output(SocketChannel channel) {
        return new OutputStream() {
            @Override public void write(int value) throws IOException {
                write(new byte[] {(byte) value}, 0, 1);
            }

            @Override public void write(byte[] buffer, int offset, int length) throws IOException {
                ByteBuffer source = ByteBuffer.wrap(buffer, offset, length);
                while (source.hasRemaining()) channel.write(source);
            }
        };
    }

    private XrayStandIn() {}
}
