/*
 * Decides from the scanned contents of a security root directory how a client authenticates, and
 * returns a CLIENT configuration. An identity keystore selects certificate authentication, but
 * only if a trusted-authority directory with at least one truststore also exists. A credentials
 * file selects file authentication. Having both, or neither, fails with
 * SecurityConfigurationException. SSL is flagged whenever a trusted-authority certificate is
 * present, whichever scheme was chosen. The resolver is used only to print the identity
 * directory's path in error messages.
 */
package com.symelia.security.client;

import com.symelia.security.ConfigurationType;
import com.symelia.security.SecurityRootDirectoryConfiguration;
import com.symelia.security.SecurityRootDirectoryConfigurationFactory;
import com.symelia.security.SecurityRootDirectoryResolver;
import com.symelia.security.SecurityRootDirectoryStructure;
import com.symelia.security.authentication.AuthenticationScheme;
import com.symelia.security.exception.SecurityConfigurationException;

import java.nio.file.Path;

import static com.symelia.security.config.SecurityConfigurationDefaults.CREDENTIALS_FILENAME;
import static com.symelia.security.config.SecurityConfigurationDefaults.IDENTITY_DIR_NAME;
import static com.symelia.security.config.SecurityConfigurationDefaults.TRUSTED_AUTHORITY_DIR_NAME;

public class ClientSecurityRootDirectoryConfigurationFactory implements SecurityRootDirectoryConfigurationFactory {

  private Path securityRootDirectory;
  private SecurityRootDirectoryResolver securityRootDirectoryResolver;

  public ClientSecurityRootDirectoryConfigurationFactory(Path securityRootDirectory) {
    this.securityRootDirectory = securityRootDirectory;
    this.securityRootDirectoryResolver = new SecurityRootDirectoryResolver(securityRootDirectory);
  }

  @Override
  public SecurityRootDirectoryConfiguration create(SecurityRootDirectoryStructure securityRootDirectoryStructure) {
    // Depends only on truststore presence, so a credentials file plus a truststore yields SSL with
    // FILE authentication, while a credentials file alone yields FILE without SSL.
    boolean sslConfigured = securityRootDirectoryStructure.hasTrustedAuthorityCertificate();

    AuthenticationScheme authenticationScheme;

    // Tested before the single-artifact branches, so having both a keystore and a credentials file
    // is rejected instead of quietly preferring the certificate.
    if (securityRootDirectoryStructure.hasIdentityCertificate() && securityRootDirectoryStructure.hasCredentialsFile()) {
      throw new SecurityConfigurationException(String.format("Did not expect both keystore %s and a %s file in the %s directory %s",
          securityRootDirectoryStructure.getLatestIdentityCertificatePath(), CREDENTIALS_FILENAME, IDENTITY_DIR_NAME, securityRootDirectoryResolver.resolveIdentityDirectory()));
    } else if (securityRootDirectoryStructure.hasIdentityCertificate()) {
      // The directory is checked before its contents, so the message tells a missing
      // trusted-authority directory apart from an empty one.
      if (!securityRootDirectoryStructure.hasTrustedAuthorityDirectory()) {
        throw new SecurityConfigurationException(String.format("Expected %s directory in the security root directory %s", TRUSTED_AUTHORITY_DIR_NAME, securityRootDirectory));
      } else if (!securityRootDirectoryStructure.hasTrustedAuthorityCertificate()) {
        throw new SecurityConfigurationException(String.format("Expected truststores in the %s directory %s", TRUSTED_AUTHORITY_DIR_NAME, securityRootDirectory));
      }
      authenticationScheme = AuthenticationScheme.CERTIFICATE;
    } else if (securityRootDirectoryStructure.hasCredentialsFile()) {
      authenticationScheme = AuthenticationScheme.FILE;
    } else {
      // Reached only when there is neither a keystore nor a credentials file; the message depends
      // on whether the identity directory itself exists.
      boolean hasIdentityDirectory = securityRootDirectoryStructure.hasIdentityDirectory();
      if (hasIdentityDirectory) {
        throw new SecurityConfigurationException(String.format("Expected either a keystore or a %s file in the %s directory %s",
            CREDENTIALS_FILENAME, IDENTITY_DIR_NAME, securityRootDirectoryResolver.resolveIdentityDirectory()));
      } else {
        throw new SecurityConfigurationException(String.format("Expected %s directory in the security root directory %s", IDENTITY_DIR_NAME, securityRootDirectory));
      }
    }

    // Every client configuration gets null and false for the last two arguments; only the SSL flag
    // and the scheme vary.
    return new SecurityRootDirectoryConfiguration(
        ConfigurationType.CLIENT, sslConfigured, authenticationScheme, null, false);
  }

  @Override
  public String getExplanation() {
    // Starts with a space so it can follow other text directly when concatenated.
    return " based on the contents of the security root directory";
  }
}
