/*
 * Holds the result of inspecting a security root directory: which directories and files were found
 * readable, the certificate paths discovered, and the latest identity certificate with its common
 * name. All values are set only in the constructor. The two path sets are copied in and handed out
 * only as unmodifiable views. The two "has certificate" answers are worked out from whether those
 * sets are empty rather than stored as flags.
 */
package com.symelia.security;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A discovered structure of the security root directory:
 * This class provides methods to check for the various discovered elements under the security root directory
 */
public class SecurityRootDirectoryStructure {
  /**
   * False when the root is not a readable directory; the discovering code then leaves every other
   * flag false, both sets empty and the latest-certificate values null.
   */
  private final boolean exists;
  private final boolean hasTrustedAuthorityDirectory;
  /**
   * Copied in the constructor, so later changes to the caller's set do not reach this object.
   */
  private final Set<Path> trustedAuthorityCertificates;
  private final boolean hasIdentityDirectory;
  private final boolean hasCredentialsFile;
  private final Set<Path> identityCertificatePaths;
  /**
   * Stays null when the identity directory was not readable, because the discovering code only
   * fills it from a readable one.
   */
  private final Path latestIdentityCertificatePath;
  private String latestIdentityCertificateCommonName;
  private final boolean hasAccessControlDirectory;
  private final boolean hasUsersXmlFile;
  private final boolean hasLdapPropertiesFile;

  private final boolean hasWhitelistFile;

  public SecurityRootDirectoryStructure(boolean exists,
                                        boolean hasTrustedAuthorityDirectory,
                                        Set<Path> trustedAuthorityCertificates,
                                        boolean hasIdentityDirectory,
                                        boolean hasCredentialsFile,
                                        Set<Path> identityCertificatePaths,
                                        Path latestIdentityCertificatePath,
                                        String latestIdentityCertificateCommonName,
                                        boolean hasAccessControlDirectory,
                                        boolean hasUsersXmlFile,
                                        boolean hasLdapPropertiesFile, boolean hasWhitelistFile) {
    this.exists = exists;
    this.hasTrustedAuthorityDirectory = hasTrustedAuthorityDirectory;
    // Copying here and wrapping in unmodifiableSet in the getter keeps callers from changing the
    // discovered set; a null argument makes the HashSet constructor throw NullPointerException.
    this.trustedAuthorityCertificates = new HashSet<>(trustedAuthorityCertificates);
    this.hasIdentityDirectory = hasIdentityDirectory;
    this.hasCredentialsFile = hasCredentialsFile;
    this.identityCertificatePaths = new HashSet<>(identityCertificatePaths);
    this.latestIdentityCertificatePath = latestIdentityCertificatePath;
    this.latestIdentityCertificateCommonName = latestIdentityCertificateCommonName;
    this.hasAccessControlDirectory = hasAccessControlDirectory;
    this.hasUsersXmlFile = hasUsersXmlFile;
    this.hasLdapPropertiesFile = hasLdapPropertiesFile;
    this.hasWhitelistFile = hasWhitelistFile;
  }

  public boolean exists() {
    return exists;
  }

  public boolean hasTrustedAuthorityDirectory() {
    return hasTrustedAuthorityDirectory;
  }

  /**
   * Derived from the set rather than the directory flag, so it is true as soon as one certificate
   * path was recorded and false for an empty set.
   */
  public boolean hasTrustedAuthorityCertificate() {
    return !trustedAuthorityCertificates.isEmpty();
  }

  public Set<Path> getTrustedAuthorityCertificates() {
    return Collections.unmodifiableSet(trustedAuthorityCertificates);
  }

  public boolean hasIdentityDirectory() {
    return hasIdentityDirectory;
  }

  public boolean hasCredentialsFile() {
    return hasCredentialsFile;
  }

  public Set<Path> getIdentityCertificatePaths() {
    return Collections.unmodifiableSet(identityCertificatePaths);
  }

  public boolean hasIdentityCertificate() {
    return !identityCertificatePaths.isEmpty();
  }

  public Path getLatestIdentityCertificatePath() {
    return latestIdentityCertificatePath;
  }

  public boolean hasWhitelistFile() { return hasWhitelistFile; }

  public String getLatestIdentityCertificateCommonName() {
    return latestIdentityCertificateCommonName;
  }

  public boolean hasAccessControlDirectory() {
    return hasAccessControlDirectory;
  }

  public boolean hasUsersXmlFile() {
    return hasUsersXmlFile;
  }

  public boolean hasLdapPropertiesFile() {
    return hasLdapPropertiesFile;
  }
}
