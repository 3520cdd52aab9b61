/*
 * Immutable holder of nine expectation flags, each returned unchanged by its matching getter.
 */
package com.symelia.security;

public class ExpectedSecurityRootDirectoryStructureImpl implements ExpectedSecurityRootDirectoryStructure {

  /**
   * The builder sets this together with hasTrustedAuthorityCertificate.
   */
  private final boolean hasTrustedAuthorityDirectory;
  private final boolean hasTrustedAuthorityCertificate;
  /**
   * Set whenever the credentials file or the identity certificate is expected.
   */
  private final boolean hasIdentityDirectory;
  private final boolean hasCredentialsFile;
  private final boolean hasIdentityCertificate;
  /**
   * Set whenever the users XML or the LDAP properties file is expected.
   */
  private final boolean hasAccessControlDirectory;
  private final boolean hasUsersXmlFile;
  private final boolean hasLdapPropertiesFile;
  private final boolean hasWhitelistFile;

  /**
   * All parameters are booleans, so the compiler cannot catch a swapped argument, and this order
   * must match the call in ExpectedSecurityRootDirectoryStructureBuilder.build. Nothing checks the
   * flags for consistency, so a direct caller can pass a file flag as true with its directory flag
   * false, a combination the builder never produces.
   */
  public ExpectedSecurityRootDirectoryStructureImpl(boolean hasTrustedAuthorityDirectory, boolean hasTrustedAuthorityCertificate, boolean hasIdentityDirectory, boolean hasCredentialsFile, boolean hasIdentityCertificate, boolean hasAccessControlDirectory, boolean hasUsersXmlFile, boolean hasLdapPropertiesFile, boolean hasWhitelistFile) {
    this.hasTrustedAuthorityDirectory = hasTrustedAuthorityDirectory;
    this.hasTrustedAuthorityCertificate = hasTrustedAuthorityCertificate;
    this.hasIdentityDirectory = hasIdentityDirectory;
    this.hasCredentialsFile = hasCredentialsFile;
    this.hasIdentityCertificate = hasIdentityCertificate;
    this.hasAccessControlDirectory = hasAccessControlDirectory;
    this.hasUsersXmlFile = hasUsersXmlFile;
    this.hasLdapPropertiesFile = hasLdapPropertiesFile;
    this.hasWhitelistFile = hasWhitelistFile;
  }

  @Override
  public boolean hasTrustedAuthorityDirectory() {
    return hasTrustedAuthorityDirectory;
  }

  @Override
  public boolean hasTrustedAuthorityCertificate() {
    return hasTrustedAuthorityCertificate;
  }

  @Override
  public boolean hasIdentityDirectory() {
    return hasIdentityDirectory;
  }

  @Override
  public boolean hasCredentialsFile() {
    return hasCredentialsFile;
  }

  @Override
  public boolean hasIdentityCertificate() {
    return hasIdentityCertificate;
  }

  @Override
  public boolean hasAccessControlDirectory() {
    return hasAccessControlDirectory;
  }

  @Override
  public boolean hasUsersXmlFile() {
    return hasUsersXmlFile;
  }

  @Override
  public boolean hasLdapPropertiesFile() {
    return hasLdapPropertiesFile;
  }

  @Override
  public boolean hasWhitelistFile() {
    return hasWhitelistFile;
  }
}
