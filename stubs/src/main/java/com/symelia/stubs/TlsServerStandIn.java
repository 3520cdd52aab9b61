/*
 * STAND-IN: the TLS endpoint of the host's server, which this project does not rebuild. It accepts
 * client connections on a loopback port, completes the TLS handshake with plain JSSE and its own
 * keystore and truststore (or skips TLS in clear-text mode), reads the 4-byte length and the
 * credentials struct when told the client sends one, counts the client transport bytes that
 * follow and reports what it saw. It answers nothing: the client's connection then ends with the
 * host's connection error.
 */
package com.symelia.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.terracotta.runnel.Struct;
import org.terracotta.runnel.StructBuilder;
import org.terracotta.runnel.decoding.StructDecoder;

public class TlsServerStandIn implements Closeable {

  /** The credentials layout as this side decodes it: user name at index 10, password at 20. */
  private static final Struct CREDENTIALS = StructBuilder.newStructBuilder().string("username", 10).string("password", 20).build();

  private final ServerSocket serverSocket;
  private final SSLContext sslContext;
  private final boolean credentials;

  /** What one client connection brought. */
  public static class Report {
    public String protocol;
    public String peerPrincipal;
    public String userName;
    public int transportBytes;

    @Override
    public String toString() {
      return "handshake: " + (protocol == null ? "none (clear text)" : protocol) + System.lineSeparator()
          + "client certificate: " + peerPrincipal + System.lineSeparator()
          + "credentials user name: " + userName + System.lineSeparator()
          + "client transport bytes: " + transportBytes;
    }
  }

  /**
   * With a null keystore the stand-in runs in clear-text mode.
   */
  public TlsServerStandIn(int port, String keystore, String truststore, String password, boolean credentials) throws Exception {
    this.credentials = credentials;
    if (keystore == null) {
      sslContext = null;
    } else {
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(load(keystore, password), password.toCharArray());
      TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagers.init(load(truststore, password));
      sslContext = SSLContext.getInstance("TLS");
      sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    }
    serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  private static KeyStore load(String file, String password) throws Exception {
    KeyStore store = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(file)) {
      store.load(in, password.toCharArray());
    }
    return store;
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  /**
   * Takes one client connection, reads what it sends until it has been quiet for a second, then
   * drops it.
   */
  public Report accept() throws IOException {
    Report report = new Report();
    try (Socket plain = serverSocket.accept()) {
      Socket socket = plain;
      if (sslContext != null) {
        SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
        ssl.setUseClientMode(false);
        ssl.setWantClientAuth(true);
        ssl.startHandshake();
        report.protocol = ssl.getSession().getProtocol();
        try {
          report.peerPrincipal = ssl.getSession().getPeerPrincipal().getName();
        } catch (SSLPeerUnverifiedException e) {
          report.peerPrincipal = null;
        }
        socket = ssl;
      }
      socket.setSoTimeout(1000);
      DataInputStream in = new DataInputStream(socket.getInputStream());
      try {
        if (credentials) {
          byte[] data = new byte[in.readInt()];
          in.readFully(data);
          StructDecoder<Void> decoder = CREDENTIALS.decoder(ByteBuffer.wrap(data));
          report.userName = decoder.string("username");
        }
        byte[] buffer = new byte[4096];
        for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
          report.transportBytes += read;
        }
      } catch (SocketTimeoutException quiet) {
        // the client waits for an answer that never comes
      }
    }
    return report;
  }

  @Override
  public void close() throws IOException {
    serverSocket.close();
  }

  /**
   * Arguments: [--port N] [--credentials] (--clear | KEYSTORE TRUSTSTORE PASSWORD). Port 0, the
   * default, takes a free port; the port is printed.
   */
  public static void main(String[] args) throws Exception {
    int port = 0;
    boolean clear = false;
    boolean credentials = false;
    int i = 0;
    for (; i < args.length && args[i].startsWith("--"); i++) {
      if (args[i].equals("--port")) {
        port = Integer.parseInt(args[++i]);
      } else {
        clear |= args[i].equals("--clear");
        credentials |= args[i].equals("--credentials");
      }
    }
    try (TlsServerStandIn server = clear ? new TlsServerStandIn(port, null, null, null, credentials)
        : new TlsServerStandIn(port, args[i], args[i + 1], args[i + 2], credentials)) {
      System.out.println("Listening on localhost:" + server.getPort());
      while (true) {
        try {
          System.out.println(server.accept());
        } catch (IOException e) {
          System.out.println("connection failed: " + e);
        }
      }
    }
  }
}
