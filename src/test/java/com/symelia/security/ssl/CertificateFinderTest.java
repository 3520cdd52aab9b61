/*
 * Checks how CertificateFinder picks identity and trusted-authority keystores out of a directory
 * by their file names, and how TerracottaKeyManager matches a chosen keystore against the expected
 * host name. Each test copies real keystores from SecurityRoots into a fresh temporary folder
 * under names of the form prefix-timestamp.jks, so the prefix and timestamp come from the file
 * name and not from the certificate inside. Refusals go through assertRefused, which needs a
 * SecurityConfigurationException whose message holds the given fragment.
 */
package com.symelia.security.ssl;

import com.symelia.security.SecurityRoots;
import com.symelia.security.authentication.AuthenticationScheme;
import com.symelia.security.exception.SecurityConfigurationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CertificateFinderTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Copies a keystore issued for commonName into dir as fileName and returns the copy's path, so a
   * test can pair any certificate with any file-name prefix and timestamp.
   */
  private Path keystore(Path dir, String commonName, String fileName) throws Exception {
    return Files.copy(SecurityRoots.identity(commonName, false), dir.resolve(fileName));
  }

  /**
   * Passes only if action throws SecurityConfigurationException with message in its text; the
   * AssertionError from fail is not caught, and any other exception type escapes and fails the
   * test as well.
   */
  private static void assertRefused(Runnable action, String message) {
    try {
      action.run();
      fail("accepted");
    } catch (SecurityConfigurationException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void serverIdentityRules() throws Exception {
    Path identity = folder.newFolder().toPath();
    Path host = keystore(identity, "localhost", "localhost-20240101T000000.jks");
    Path wildcard = keystore(identity, "*.example.com", "wildcard-20250101T000000.jks");
    // This file holds a localhost certificate and has the newest timestamp, yet its prefix names
    // neither the expected host nor wildcard, so the finder must leave it out.
    keystore(identity, "localhost", "otherhost-20260101T000000.jks");

    IdentityCertificates found = CertificateFinder.getIdentityCertificates(identity, new ServerSideCommonNameValidator("localhost", AuthenticationScheme.CERTIFICATE));
    assertEquals(new HashSet<>(Arrays.asList(host, wildcard)), found.getIdentityCertificatePaths());
    // The wildcard file (2025) is the latest only because the 2026 otherhost file was excluded;
    // the reported common name is the file prefix wildcard, not the certificate's *.example.com.
    assertEquals(wildcard, found.getLatestIdentityCertificatePath());
    assertEquals("wildcard", found.getLatestIdentityCertificateCommonName());

    // The last argument is the name the keystore was picked under: a wildcard certificate is
    // accepted only for a host inside its domain, and a plain certificate is refused when wildcard
    // is expected.
    new TerracottaKeyManager(host, new ServerSideCommonNameValidator("localhost", AuthenticationScheme.CERTIFICATE), "localhost");
    new TerracottaKeyManager(wildcard, new ServerSideCommonNameValidator("node1.example.com", AuthenticationScheme.CERTIFICATE), "wildcard");
    assertRefused(() -> new TerracottaKeyManager(wildcard, new ServerSideCommonNameValidator("node1.other.com", AuthenticationScheme.CERTIFICATE), "wildcard"),
        "doesn't match the wildcard certificate pattern *.example.com");
    assertRefused(() -> new TerracottaKeyManager(wildcard, new ServerSideCommonNameValidator("localhost", AuthenticationScheme.CERTIFICATE), "wildcard"),
        "doesn't match the wildcard certificate pattern");
    assertRefused(() -> new TerracottaKeyManager(host, new ServerSideCommonNameValidator("localhost", AuthenticationScheme.CERTIFICATE), "wildcard"),
        "must have wildcard");

    Path otherHostOnly = folder.newFolder().toPath();
    keystore(otherHostOnly, "localhost", "otherhost-20260101T000000.jks");
    // With only a non-matching file present, the CERTIFICATE scheme turns the empty result into an
    // error, while the FILE scheme just returns an empty set.
    assertRefused(() -> CertificateFinder.getIdentityCertificates(otherHostOnly, new ServerSideCommonNameValidator("localhost", AuthenticationScheme.CERTIFICATE)),
        "doesn't contain any valid file");
    assertTrue(CertificateFinder.getIdentityCertificates(otherHostOnly, new ServerSideCommonNameValidator("localhost", AuthenticationScheme.FILE)).getIdentityCertificatePaths().isEmpty());
  }

  @Test
  public void timestampsAreParsedAndTheNewestKeystoreIsChosen() throws Exception {
    Path identity = folder.newFolder().toPath();
    // The client-side validator accepts any prefix, so all three keystores count, and notes.txt,
    // which lacks the name pattern, is skipped: size 3.
    keystore(identity, "client1", "client1-20240101T000000.jks");
    // 20240101T000001 is one second after 20240101T000000 and later than 20231231T235959, so this
    // file is the latest and its common name is client2, although its certificate was issued for
    // client1.
    Path newest = keystore(identity, "client1", "client2-20240101T000001.jks");
    keystore(identity, "client1", "client3-20231231T235959.jks");
    Files.createFile(identity.resolve("notes.txt"));
    IdentityCertificates found = CertificateFinder.getIdentityCertificates(identity, new ClientSideCommonNameValidator());
    assertEquals(3, found.getIdentityCertificatePaths().size());
    assertEquals(newest, found.getLatestIdentityCertificatePath());
    assertEquals("client2", found.getLatestIdentityCertificateCommonName());

    // Month 13 cannot be parsed, and one bad name fails the whole lookup even with valid files
    // beside it.
    Files.createFile(identity.resolve("client4-20241301T000000.jks"));
    assertRefused(() -> CertificateFinder.getIdentityCertificates(identity, new ClientSideCommonNameValidator()),
        "Unable to parse timestamp string 20241301T000000");

    Path trustedAuthority = folder.newFolder().toPath();
    Path truststore = Files.copy(SecurityRoots.truststore(), trustedAuthority.resolve("trusted-authority-20240101T000000.jks"));
    // Only files prefixed trusted-authority are returned, so this one is ignored; an impossible
    // day 32 below again fails the whole call.
    Files.createFile(trustedAuthority.resolve("other-20240101T000000.jks"));
    assertEquals(new HashSet<>(Arrays.asList(truststore)), CertificateFinder.getTrustedAuthorityCertificatePaths(trustedAuthority));
    Files.createFile(trustedAuthority.resolve("trusted-authority-20240132T000000.jks"));
    assertRefused(() -> CertificateFinder.getTrustedAuthorityCertificatePaths(trustedAuthority), "Unable to parse timestamp string 20240132T000000");
  }
}
