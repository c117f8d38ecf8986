/*
 * Stand-in for the device's LocalSocket: Robolectric has none (its natives are missing), so this
 * shadow backs a filesystem-namespace LocalSocket with Java's UNIX-domain socket channels. It
 * offers what the app calls: connect, the two streams with the read timeout, shutdownOutput and
 * close. Registered for every run in robolectric.properties.
 */
package app.cylanex.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;
    private volatile int timeout;

    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected void __constructor__(int type) {}

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("Only filesystem sockets are available here");
        }
        SocketChannel opened = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            opened.connect(UnixDomainSocketAddress.of(shortPath(endpoint.getName())));
            opened.configureBlocking(false);
        } catch (IOException | RuntimeException error) {
            opened.close();
            throw error instanceof IOException ? (IOException) error : new IOException(error);
        }
        channel = opened;
    }

    /**
     * A socket address holds at most 107 bytes, and a test's data directory can be longer, so a
     * long path is reached through a short symbolic link to it.
     */
    private static Path shortPath(String name) throws IOException {
        Path path = Path.of(name);
        if (name.getBytes(StandardCharsets.UTF_8).length < 100) return path;
        Path links = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "cylanex-sockets"));
        Path link = links.resolve(Integer.toHexString(name.hashCode()) + ".sock");
        try {
            if (!Files.isSymbolicLink(link)) Files.createSymbolicLink(link, path);
        } catch (java.nio.file.FileAlreadyExistsException madeMeanwhile) {
            // Another connection to the same socket made the link first.
        }
        return link;
    }

    @Implementation
    protected void setSoTimeout(int milliseconds) {
        timeout = milliseconds;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        SocketChannel open = connected();
        return new InputStream() {
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
            }

            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                if (length == 0) return 0;
                ByteBuffer target = ByteBuffer.wrap(buffer, offset, length);
                long deadline = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
                while (true) {
                    int read = open.read(target);
                    if (read != 0) return read;
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) throw new SocketTimeoutException("LocalSocket read timed out");
                    await(open, SelectionKey.OP_READ, deadline == Long.MAX_VALUE ? 0 : left);
                }
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        SocketChannel open = connected();
        return new OutputStream() {
            @Override public void write(int value) throws IOException {
                write(new byte[] {(byte) value}, 0, 1);
            }

            @Override public void write(byte[] buffer, int offset, int length) throws IOException {
                ByteBuffer source = ByteBuffer.wrap(buffer, offset, length);
                while (source.hasRemaining()) {
                    if (open.write(source) == 0) await(open, SelectionKey.OP_WRITE, 0);
                }
            }
        };
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        connected().shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
    }

    private SocketChannel connected() throws IOException {
        if (channel == null) throw new IOException("Not connected");
        return channel;
    }

    private static void await(SocketChannel open, int operation, long milliseconds)
            throws IOException {
        try (Selector selector = Selector.open()) {
            open.register(selector, operation);
            selector.select(milliseconds);
        }
    }
}
