/*
 * Connects through ConnectionFactory to a TlsServerStandIn and checks, from its report, what the
 * client sent: the TLS protocol, the certificate subject, the user name and the count of transport
 * bytes. connect starts the accept on another thread before connecting, then waits for the report
 * after the expected ConnectionException.
 */
package com.symelia.security.client;

import com.symelia.security.SecurityRoots;
import com.symelia.security.config.SecurityConfigurationDefaults;
import com.symelia.stubs.TlsServerStandIn;

import java.net.URI;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.terracotta.connection.ConnectionException;
import org.terracotta.connection.ConnectionFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Connections opened through the host client, against the stand-in TLS endpoint, which answers
 * nothing: each connect ends in the host's connection error once the stand-in has seen the client.
 */
public class SecureConnectionTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * tls chooses an endpoint holding the localhost identity and the shared truststore, or a plain
   * one; credentials tells the endpoint whether to expect credentials. The try-with-resources
   * closes the endpoint once the report is taken.
   */
  private TlsServerStandIn.Report connect(Path root, boolean tls, boolean credentials) throws Exception {
    // Port 0 lets the system pick a free port, which the test reads back with getPort.
    try (TlsServerStandIn server = tls
        ? new TlsServerStandIn(0, SecurityRoots.identity("localhost", false).toString(), SecurityRoots.truststore().toString(), SecurityConfigurationDefaults.TERRACOTTA_SECURITY_PASSWORD, credentials)
        : new TlsServerStandIn(0, null, null, null, credentials)) {
      // accept runs on the common pool so it is already waiting when this thread connects. Checked
      // exceptions are wrapped because a Supplier cannot throw them.
      CompletableFuture<TlsServerStandIn.Report> report = CompletableFuture.supplyAsync(() -> {
        try {
          return server.accept();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      Properties properties = new Properties();
      if (root != null) {
        properties.setProperty("security.root.directory", root.toString());
      }
      // A 5000 ms timeout bounds how long the connect can wait.
      properties.setProperty("connection.timeout", "5000");
      try {
        ConnectionFactory.connect(URI.create("terracotta://localhost:" + server.getPort()), properties).close();
        fail("the stand-in is no server");
      } catch (ConnectionException expected) {
        // the stand-in dropped the connection
      }
      // get waits for accept to finish; a failure inside accept surfaces here as an
      // ExecutionException.
      return report.get();
    }
  }

  @Test
  public void tlsWithClientCertificate() throws Exception {
    // A client certificate sent over TLS 1.2 shows up as the peer principal CN=client1.
    TlsServerStandIn.Report report = connect(SecurityRoots.root(folder.newFolder().toPath(), true, "client1", null), true, false);
    assertEquals("TLSv1.2", report.protocol);
    assertEquals("CN=client1", report.peerPrincipal);
    assertTrue(report.transportBytes > 0);
  }

  @Test
  public void storesOpenWithThePasswordSetForThem() throws Exception {
    Path root = SecurityRoots.root(folder.newFolder().toPath(), true, "client1", null);
    // The truststore copy has no key entry, so only its store password changes. The identity
    // keystore needs its key password changed as well.
    SecurityRoots.changePassword(root.resolve("trusted-authority/trusted-authority-" + SecurityRoots.STAMP + ".jks"), false, "another-password");
    SecurityRoots.changePassword(root.resolve("identity/client1-" + SecurityRoots.STAMP + ".jks"), true, "another-password");
    // The property is cleared in finally, so later tests open stores with the default password
    // again.
    System.setProperty("security.store.password", "another-password");
    try {
      assertEquals("CN=client1", connect(root, true, false).peerPrincipal);
    } finally {
      System.clearProperty("security.store.password");
    }
  }

  @Test
  public void credentialsGoOutAheadOfTheFirstMessage() throws Exception {
    // Credentials over TLS send no client certificate, so there is no peer principal, but the user
    // name reaches the endpoint.
    TlsServerStandIn.Report overTls = connect(SecurityRoots.root(folder.newFolder().toPath(), true, null, "username=alice\npassword=secret\n"), true, true);
    assertEquals("TLSv1.2", overTls.protocol);
    assertNull(overTls.peerPrincipal);
    assertEquals("alice", overTls.userName);
    assertTrue(overTls.transportBytes > 0);

    // Credentials are also sent without TLS, here with an empty password.
    TlsServerStandIn.Report clearText = connect(SecurityRoots.root(folder.newFolder().toPath(), false, null, "username=bob\npassword=\n"), false, true);
    assertEquals("bob", clearText.userName);
    assertTrue(clearText.transportBytes > 0);
  }

  @Test
  public void withoutSecurityRootDirectoryTheConnectionIsClearText() throws Exception {
    // Without a root no TLS is negotiated, so no protocol is reported, yet bytes still arrive.
    TlsServerStandIn.Report report = connect(null, false, false);
    assertNull(report.protocol);
    assertTrue(report.transportBytes > 0);
  }
}
