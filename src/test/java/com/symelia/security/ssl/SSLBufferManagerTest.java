/*
 * Runs a real TLS connection over loopback between a client and a server SSLBufferManager, each
 * made by SSLBufferManagerFactory from its own security manager. It then checks the principal each
 * side sees, a round trip of application bytes, and that a client close reaches the server as end
 * of stream. send and receive drive the BufferManager calls in the order the test needs: stage
 * into the write buffer then send, or read from the socket then drain the read buffer.
 */
package com.symelia.security.ssl;

import com.symelia.security.SecurityRoots;
import com.symelia.security.TerracottaSecurityManager;
import com.symelia.security.authentication.AuthenticationScheme;
import com.symelia.security.client.ClientTerracottaSecurityManagerBuilder;
import com.tc.net.core.BufferManager;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class SSLBufferManagerTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Both calls must report the whole text; the texts used are ASCII, so the character count equals
   * the UTF-8 byte count.
   */
  private static void send(BufferManager from, String text) throws Exception {
    assertEquals(text.length(), from.forwardToWriteBuffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8))));
    assertEquals(text.length(), from.sendFromBuffer());
  }

  /**
   * One socket read may yield only part of the data, so it keeps reading and draining until length
   * bytes have arrived; length counts bytes, not characters.
   */
  private static String receive(BufferManager to, int length) throws Exception {
    ByteBuffer received = ByteBuffer.allocate(length);
    while (received.hasRemaining()) {
      to.recvToBuffer();
      to.forwardFromReadBuffer(received);
    }
    return new String(received.array(), StandardCharsets.UTF_8);
  }

  @Test
  public void carriesDataBothWaysAndClosesInOrder() throws Exception {
    Path clientRoot = SecurityRoots.root(folder.newFolder().toPath(), true, "client1", null);
    SSLBufferManagerFactory clientFactory = new SSLBufferManagerFactory(new ClientTerracottaSecurityManagerBuilder(clientRoot).build());
    Path serverKeystore = SecurityRoots.identity("localhost", false);
    TerracottaSecurityManager serverSecurity = new TerracottaSecurityManager(null, true, serverKeystore,
        new TerracottaKeyManager(serverKeystore, new ServerSideCommonNameValidator("localhost", AuthenticationScheme.CERTIFICATE), "localhost"),
        new TerracottaTrustManager(folder.getRoot().toPath(), Collections.singleton(SecurityRoots.truststore())),
        AuthenticationScheme.CERTIFICATE, true, false, false, null, null, null, false);
    SSLBufferManagerFactory serverFactory = new SSLBufferManagerFactory(serverSecurity);

    // Port 0 lets the system pick a free port, which is read back below; try-with-resources closes
    // the listener even if an assertion fails.
    try (ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
      // accept blocks until a client connects, so the server side is created on another thread
      // while this thread connects; a failure there is wrapped and comes back out of
      // accepted.get().
      CompletableFuture<SSLBufferManager> accepted = CompletableFuture.supplyAsync(() -> {
        try {
          return (SSLBufferManager) serverFactory.createBufferManager(listener.accept(), false);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      // Connects by the name localhost, the name the server keystore was issued for and the
      // principal the client is expected to see.
      SocketChannel channel = SocketChannel.open(new InetSocketAddress("localhost", listener.socket().getLocalPort()));
      SSLBufferManager client = (SSLBufferManager) clientFactory.createBufferManager(channel, true);
      SSLBufferManager server = accepted.get();

      assertEquals("localhost", client.getPrincipal());
      assertEquals("client1", server.getPrincipal());
      // The server also records the client certificate's name under username in its state map.
      assertEquals("client1", server.getStateMap().get("username"));

      send(client, "ping from the client");
      // "ping from the client" is 4+1+4+1+3+1+6 = 20 bytes.
      assertEquals("ping from the client", receive(server, 20));
      send(server, "pong");
      assertEquals("pong", receive(client, 4));

      // After the client closes, the server's next read must throw EOFException; the server and
      // the channel are closed only after that check.
      client.close();
      try {
        server.recvToBuffer();
        fail("the close was not seen");
      } catch (EOFException expected) {
        // the client's close_notify ended the inbound side
      }
      server.close();
      channel.close();
    }
  }
}
