/*
 * Read-only set of flags saying which directories and files a security root directory is expected
 * to contain.
 */
package com.symelia.security;

public interface ExpectedSecurityRootDirectoryStructure {

  boolean hasTrustedAuthorityDirectory();

  boolean hasTrustedAuthorityCertificate();

  boolean hasIdentityDirectory();

  boolean hasCredentialsFile();

  boolean hasIdentityCertificate();

  boolean hasAccessControlDirectory();

  boolean hasUsersXmlFile();

  boolean hasLdapPropertiesFile();

  boolean hasWhitelistFile();
}
