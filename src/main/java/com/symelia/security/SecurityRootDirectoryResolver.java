package com.symelia.security;

import java.nio.file.Path;

/**
 * This is a low level utility class that simply "resolves" paths to various security root directory-related files or
 * directories.
 */
public class SecurityRootDirectoryResolver {

  /**
   * These methods only build paths. None of them checks that a path exists or is readable.
   */
  private final Path securityRootDirectory;

  public SecurityRootDirectoryResolver(Path securityRootDirectory) {
    this.securityRootDirectory = securityRootDirectory;
  }

  public Path resolveIdentityDirectory() {
    return securityRootDirectory.resolve("identity");
  }

  public Path resolveCredentialsFile() {
    return resolveIdentityDirectory().resolve("credentials.properties");
  }

  public Path resolveTrustedAuthorityDirectory() {
    return securityRootDirectory.resolve("trusted-authority");
  }

  public Path resolveAccessControlDirectory() {
    return securityRootDirectory.resolve("access-control");
  }

  public Path resolveUsersXmlFile() {
    return resolveAccessControlDirectory().resolve( "users.xml");
  }

  public Path resolveLdapPropertiesFile() {
    return resolveAccessControlDirectory().resolve( "ldap.properties");
  }

  /**
   * Unlike the other files, whitelist.txt sits directly in the root, not in a subdirectory.
   */
  public Path resolveWhitelistFile() {
    return securityRootDirectory.resolve("whitelist.txt");
  }
}
