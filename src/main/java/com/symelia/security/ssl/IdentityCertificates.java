/*
 * Result of scanning the identity directory: all accepted keystore paths plus the newest one's
 * path and common name. Both latest fields are null when no certificate was found.
 */
package com.symelia.security.ssl;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

/**
 * The set of identity certificates
 *
 */
public class IdentityCertificates {

  private final Set<Path> identityCertificatePaths;
  private final Path latestIdentityCertificatePath;
  private final String latestIdentityCertificateCommonName;

  public IdentityCertificates(Set<Path> identityCertificatePaths, Path latestIdentityCertificatePath, String latestIdentityCertificateCommonName) {
    // Copies the caller's set, so later changes to that set don't affect this object.
    this.identityCertificatePaths = new HashSet<>(identityCertificatePaths);
    this.latestIdentityCertificatePath = latestIdentityCertificatePath;
    this.latestIdentityCertificateCommonName = latestIdentityCertificateCommonName;
  }

  public Set<Path> getIdentityCertificatePaths() {
    return identityCertificatePaths;
  }

  public Path getLatestIdentityCertificatePath() {
    return latestIdentityCertificatePath;
  }

  public String getLatestIdentityCertificateCommonName() {
    return latestIdentityCertificateCommonName;
  }
}
