/*
 * Computes paths under one security root without touching the file system, so the results may not
 * exist; FileUtils does the existence and permission checks. Credentials sit in the identity
 * directory, the users XML and LDAP properties files in the access control directory, and the
 * whitelist file and trusted authority directory directly in the root. This is the same grouping
 * the expected-structure builder uses.
 */
package com.symelia.security;

import java.nio.file.Path;

import static com.symelia.security.config.SecurityConfigurationDefaults.ACCESS_CONTROL_DIRECTORY;
import static com.symelia.security.config.SecurityConfigurationDefaults.CREDENTIALS_FILENAME;
import static com.symelia.security.config.SecurityConfigurationDefaults.IDENTITY_DIR_NAME;
import static com.symelia.security.config.SecurityConfigurationDefaults.LDAP_PROPERTIES_FILENAME;
import static com.symelia.security.config.SecurityConfigurationDefaults.TRUSTED_AUTHORITY_DIR_NAME;
import static com.symelia.security.config.SecurityConfigurationDefaults.USERS_XML_FILENAME;
import static com.symelia.security.config.SecurityConfigurationDefaults.WHITELIST_FILE_NAME;

/**
 * This is a low level utility class that simply "resolves" paths to various security root directory-related files or
 * directories.
 */
public class SecurityRootDirectoryResolver {

  /**
   * Paths are resolved against this root as given, so a relative root gives relative results;
   * FileUtils.asAbsoluteIfPossible can make it absolute.
   */
  private final Path securityRootDirectory;

  public SecurityRootDirectoryResolver(Path securityRootDirectory) {
    this.securityRootDirectory = securityRootDirectory;
  }

  public Path resolveIdentityDirectory() {
    return securityRootDirectory.resolve(IDENTITY_DIR_NAME);
  }

  public Path resolveCredentialsFile() {
    return resolveIdentityDirectory().resolve(CREDENTIALS_FILENAME);
  }

  public Path resolveTrustedAuthorityDirectory() {
    return securityRootDirectory.resolve(TRUSTED_AUTHORITY_DIR_NAME);
  }

  public Path resolveAccessControlDirectory() {
    return securityRootDirectory.resolve(ACCESS_CONTROL_DIRECTORY);
  }

  public Path resolveUsersXmlFile() {
    return resolveAccessControlDirectory().resolve(USERS_XML_FILENAME);
  }

  public Path resolveLdapPropertiesFile() {
    return resolveAccessControlDirectory().resolve(LDAP_PROPERTIES_FILENAME);
  }

  /**
   * Unlike the other files, the whitelist file has no subdirectory.
   */
  public Path resolveWhitelistFile() {
    return securityRootDirectory.resolve(WHITELIST_FILE_NAME);
  }
}
