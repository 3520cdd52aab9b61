/*
 * Client-side variant of TerracottaSecurityManagerBuilder. Its validation step runs
 * SecurityRootDirectoryValidator with a ClientSideCommonNameValidator and the client configuration
 * factory, and sends warnings to the SLF4J logger. Certificate authentication is on exactly when
 * the scanned directory holds an identity certificate. This builder supplies no authentication
 * scheme, no user authenticator and no authorization. A single common-name validator instance is
 * shared by directory validation and by the key manager, so both apply the same client rules,
 * including acceptance of the wildcard name.
 */
package com.symelia.security.client;

import com.symelia.security.SecurityRootDirectoryStructure;
import com.symelia.security.SecurityRootDirectoryValidator;
import com.symelia.security.TerracottaSecurityManagerBuilder;
import com.symelia.security.authentication.AuthenticationScheme;
import com.symelia.security.authentication.UserAuthenticator;
import com.symelia.security.ssl.ClientSideCommonNameValidator;
import com.symelia.security.ssl.CommonNameValidator;
import com.symelia.security.ssl.TerracottaKeyManager;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the client-side terracotta security manager.
 */
public class ClientTerracottaSecurityManagerBuilder extends TerracottaSecurityManagerBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClientTerracottaSecurityManagerBuilder.class);

  /**
   * The directory containing all security artifacts like truststore, identity certificate etc.
   */
  private final Path securityRootDirectory;

  private final CommonNameValidator validator;

  public ClientTerracottaSecurityManagerBuilder(Path securityRootDirectory) {
    super(securityRootDirectory);
    // Also kept here because validate() and the configuration factory need the path.
    this.securityRootDirectory =  securityRootDirectory;
    this.validator = new ClientSideCommonNameValidator();
  }

  @Override
  protected SecurityRootDirectoryStructure validate() {
    // A fresh validator and factory are built on each call; nothing from an earlier validation is
    // reused.
    SecurityRootDirectoryValidator securityRootDirectoryValidator =
        new SecurityRootDirectoryValidator(securityRootDirectory, this.validator,
            new ClientSecurityRootDirectoryConfigurationFactory(securityRootDirectory), LOGGER::warn);
    return securityRootDirectoryValidator.validate();
  }

  @Override
  protected boolean isCertificateAuthenticationEnabled(SecurityRootDirectoryStructure securityRootDirectoryStructure) {
    return securityRootDirectoryStructure.hasIdentityCertificate();
  }

  @Override
  protected AuthenticationScheme getAuthenticationScheme() {
    // Returns null; this builder names no scheme of its own.
    return null;
  }

  @Override
  protected UserAuthenticator createUserAuthenticator() {
    return null;
  }

  @Override
  protected boolean isAuthorizationEnabled() {
    return false;
  }

  @Override
  protected TerracottaKeyManager getTerracottaKeyManager(Path identityKeyStore, String commonName) {
    // Passing the shared validator means the keystore's certificate common name is checked under
    // the client rules in ClientSideCommonNameValidator.
    return new TerracottaKeyManager(identityKeyStore, validator, commonName);
  }
}
