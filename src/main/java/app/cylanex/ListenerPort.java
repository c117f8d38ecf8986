package app.cylanex;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

final class ListenerPort {
  static ServerSocket bindExact(int port) throws IOException {
    ServerSocket server = new ServerSocket();
    try { server.setReuseAddress(true);
      server.bind(new InetSocketAddress("127.0.0.1", port));
      return server; } catch (IOException | IllegalArgumentException error) {
      try { server.close(); } catch (IOException ignored) {}
      throw error;
    }
  }
}
