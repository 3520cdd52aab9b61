/*
 * Collects, through chained calls, which entries a security root directory must have, then
 * produces an immutable ExpectedSecurityRootDirectoryStructureImpl. Each file method also sets the
 * flag of the directory that holds it, so a built structure never expects a file without its
 * parent directory.
 */
package com.symelia.security;

public class ExpectedSecurityRootDirectoryStructureBuilder {

  private boolean hasTrustedAuthorityDirectory;
  private boolean hasTrustedAuthorityCertificate;
  private boolean hasIdentityDirectory;
  private boolean hasCredentialsFile;
  private boolean hasIdentityCertificate;
  private boolean hasAccessControlDirectory;
  private boolean hasUsersXmlFile;
  private boolean hasLdapPropertiesFile;
  private boolean hasWhitelistFile;

  /**
   * All flags start false. Calling a method twice gives the same result, and no method clears a
   * flag.
   */
  public ExpectedSecurityRootDirectoryStructureBuilder withTrustedAuthorityCertificate() {
    hasTrustedAuthorityDirectory = true;
    hasTrustedAuthorityCertificate = true;
    return this;
  }

  public ExpectedSecurityRootDirectoryStructureBuilder withCredentialsFile() {
    hasIdentityDirectory = true;
    hasCredentialsFile = true;
    return this;
  }

  public ExpectedSecurityRootDirectoryStructureBuilder withIdentityCertificate() {
    hasIdentityDirectory = true;
    hasIdentityCertificate = true;
    return this;
  }

  /**
   * The users XML and LDAP properties files share the access control directory, so either call
   * sets that directory flag, and calling both still yields the one flag.
   */
  public ExpectedSecurityRootDirectoryStructureBuilder withUsersXmlFile() {
    hasAccessControlDirectory = true;
    hasUsersXmlFile = true;
    return this;
  }

  public ExpectedSecurityRootDirectoryStructureBuilder withLdapPropertiesFile() {
    hasAccessControlDirectory = true;
    hasLdapPropertiesFile = true;
    return this;
  }

  /**
   * No parent flag is set here because the whitelist file sits directly in the security root.
   */
  public ExpectedSecurityRootDirectoryStructureBuilder withWhitelistFile() {
    hasWhitelistFile = true;
    return this;
  }

  public ExpectedSecurityRootDirectoryStructure build() {
    return new ExpectedSecurityRootDirectoryStructureImpl(
        hasTrustedAuthorityDirectory,
        hasTrustedAuthorityCertificate,
        hasIdentityDirectory,
        hasCredentialsFile,
        hasIdentityCertificate,
        hasAccessControlDirectory,
        hasUsersXmlFile,
        hasLdapPropertiesFile,
        hasWhitelistFile
    );
  }
}
