package com.symelia.security;

/**
 * Each implementation accepts one layout. A null from create is a normal no-match result, not an
 * error, so callers must check for it.
 */
public interface SecurityRootDirectoryConfigurationFactory {

  /**
   * If the provided {@link SecurityRootDirectoryStructure} mirrors that of a secure or unsecure security root directory
   * that this class expects, return an instance of {@link SecurityRootDirectoryConfiguration} to indicate the
   * authentication and authorization of the configuration.
   *
   * @param securityRootDirectoryStructure the security root directory structure to match
   * @return a {@link SecurityRootDirectoryConfiguration}, else null
   */
  SecurityRootDirectoryConfiguration create(SecurityRootDirectoryStructure securityRootDirectoryStructure);

  /**
   * Provides a description for how to fulfill the guidelines for this security root directory configuration.
   *
   * @return an explanation of how this certificate configuration is intended to be configured
   */
  String getExplanation();
}
