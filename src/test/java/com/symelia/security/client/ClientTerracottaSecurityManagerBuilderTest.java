/*
 * Builds TerracottaSecurityManager instances with ClientTerracottaSecurityManagerBuilder from root
 * directories laid out by SecurityRoots. It checks which layouts are accepted, what each accepted
 * one yields, and the message each refusal carries. The accepted layouts are a truststore with
 * either a client keystore or credentials, and credentials alone without TLS; a null root gives a
 * manager without SSL. Every root is a new folder from the TemporaryFolder rule, so layouts never
 * share files.
 */
package com.symelia.security.client;

import com.symelia.security.SecurityRootDirectoryValidator;
import com.symelia.security.SecurityRoots;
import com.symelia.security.TerracottaSecurityManager;
import com.symelia.security.exception.SecurityConfigurationException;
import com.symelia.security.ssl.ClientSideCommonNameValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ClientTerracottaSecurityManagerBuilderTest {
  /**
   * Properties text holding a user name and a password, written to identity/credentials.properties
   * and read by the builder.
   */
  private static final String CREDENTIALS = "username=alice\npassword=secret\n";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Each call lays out a new subfolder, so one test can build several roots side by side.
   */
  private Path root(boolean tls, String identityCommonName, String credentials) throws Exception {
    return SecurityRoots.root(folder.newFolder().toPath(), tls, identityCommonName, credentials);
  }

  private static TerracottaSecurityManager build(Path root) {
    return new ClientTerracottaSecurityManagerBuilder(root).build();
  }

  /**
   * Passes only when build throws SecurityConfigurationException with a message containing the
   * given text. The full message is shown when the check fails.
   */
  private static void assertRefused(Path root, String message) {
    try {
      build(root);
      fail("built from a refused layout");
    } catch (SecurityConfigurationException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void buildsTheThreeClientLayouts() throws Exception {
    // The certificate layout gives exactly one key manager and one trust manager, and no password
    // to present.
    TerracottaSecurityManager certificate = build(root(true, "client1", null));
    assertTrue(certificate.isSslEnabled());
    assertTrue(certificate.isCertificateAuthenticationEnabled());
    assertEquals(1, certificate.getTerracottaKeyManagers().length);
    assertEquals(1, certificate.getTerracottaTrustManagers().length);
    assertFalse(certificate.hasPasswordToPresent());

    // TLS with credentials gives no key managers, and the user name and password come from the
    // file.
    TerracottaSecurityManager tlsCredentials = build(root(true, null, CREDENTIALS));
    assertTrue(tlsCredentials.isSslEnabled());
    assertEquals(0, tlsCredentials.getTerracottaKeyManagers().length);
    assertTrue(tlsCredentials.hasPasswordToPresent());
    assertEquals("alice", tlsCredentials.getUsername());
    assertEquals("secret", tlsCredentials.getPassword());

    // Credentials without TLS give no trust managers, but the user name is still read.
    TerracottaSecurityManager credentials = build(root(false, null, CREDENTIALS));
    assertFalse(credentials.isSslEnabled());
    assertEquals(0, credentials.getTerracottaTrustManagers().length);
    assertEquals("alice", credentials.getUsername());

    assertFalse(new ClientTerracottaSecurityManagerBuilder(null).build().isSslEnabled());
  }

  @Test
  public void refusesBadLayouts() throws Exception {
    // A keystore together with credentials is refused.
    assertRefused(root(true, "client1", CREDENTIALS), "Did not expect both keystore");
    // An identity without a truststore is refused for the missing trusted-authority directory.
    // With an empty trusted-authority directory, it is refused for having no truststores.
    assertRefused(root(false, "client1", null), "Expected trusted-authority directory");
    Path emptyTrustedAuthority = root(false, "client1", null);
    Files.createDirectory(emptyTrustedAuthority.resolve("trusted-authority"));
    assertRefused(emptyTrustedAuthority, "Expected truststores in the trusted-authority directory");
    // A truststore with no identity directory, or with an empty one, is refused.
    assertRefused(root(true, null, null), "Expected identity directory");
    Path emptyIdentity = root(true, null, null);
    Files.createDirectory(emptyIdentity.resolve("identity"));
    assertRefused(emptyIdentity, "Expected either a keystore or a credentials.properties file");
    // A root path that does not exist is refused as well.
    assertRefused(folder.getRoot().toPath().resolve("missing"), "does not exist");
  }

  @Test
  public void unexpectedFilesAreOnlyReported() throws Exception {
    // An unexpected file is passed to the reporter instead of failing validation.
    Path root = root(false, null, CREDENTIALS);
    Files.createFile(root.resolve("identity/notes.txt"));
    List<String> reported = new ArrayList<>();
    // The validator is run directly so its reporter can be given; reported::add collects each
    // message.
    new SecurityRootDirectoryValidator(root, new ClientSideCommonNameValidator(), new ClientSecurityRootDirectoryConfigurationFactory(root), reported::add).validate();
    assertEquals(1, reported.size());
    // The message quotes the path relative to the root, built with this platform's separator.
    assertTrue(reported.get(0), reported.get(0).startsWith("Did not expect '" + root.relativize(root.resolve("identity/notes.txt")) + "'"));
  }

  @Test
  public void enforcesTheCredentialsFileRules() throws Exception {
    // Each rule on credentials.properties is tested in turn: username missing, username empty,
    // password missing, username too long, and an extra property.
    assertRefused(root(false, null, "password=secret\n"), "is missing the 'username' property");
    assertRefused(root(false, null, "username=\npassword=secret\n"), "The 'username' property in credentials.properties file");
    assertRefused(root(false, null, "username=alice\n"), "is missing the 'password' property");
    // Builds a 513-character name, one over the 512 limit.
    StringBuilder longName = new StringBuilder();
    for (int i = 0; i < 513; i++) {
      longName.append('a');
    }
    assertRefused(root(false, null, "username=" + longName + "\npassword=secret\n"), "cannot exceed 512 characters");
    assertRefused(root(false, null, CREDENTIALS + "role=admin\n"), "has a property other than the allowed properties");
  }

  @Test
  public void refusesAnIdentityTheAuthoritiesDoNotTrust() throws Exception {
    // The self-signed keystore is copied in by hand, because SecurityRoots.root only copies
    // CA-signed ones.
    Path root = root(true, null, null);
    Files.createDirectory(root.resolve("identity"));
    Files.copy(SecurityRoots.identity("client1", true), root.resolve("identity/client1-" + SecurityRoots.STAMP + ".jks"));
    assertRefused(root, "is not trusted by the authorities defined in the truststore file(s)");
  }

  @Test
  public void refusesACommonNameThatDiffersFromItsFileName() throws Exception {
    // Puts a CA-signed keystore for client1 under a file name that starts with "other"; the
    // refusal must name the certificate's common name.
    Path root = root(true, null, null);
    Files.createDirectory(root.resolve("identity"));
    Files.copy(SecurityRoots.identity("client1", false), root.resolve("identity/other-" + SecurityRoots.STAMP + ".jks"));
    assertRefused(root, "The common name client1 of the certificate");
  }
}
