/*
 * Turns a security root directory into a TerracottaSecurityManager, with subclasses supplying
 * directory validation, the authentication scheme, the authenticator, authorization and key
 * manager creation. build calls validate first and takes every later decision from the structure
 * it returns. A trusted authority certificate switches SSL on, and a credentials file means a
 * password is presented. The trust manager is created before the key manager because the identity
 * certificate chain is checked against it, and credentials are read last. Problems found here are
 * raised as SecurityConfigurationException.
 */
package com.symelia.security;

import com.symelia.security.authentication.AuthenticationScheme;
import com.symelia.security.authentication.UserAuthenticator;
import com.symelia.security.exception.SecurityConfigurationException;
import com.symelia.security.ssl.TerracottaKeyManager;
import com.symelia.security.ssl.TerracottaTrustManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.symelia.security.config.SecurityConfigurationDefaults.CREDENTIALS_FILENAME;
import static com.symelia.security.config.SecurityConfigurationDefaults.IDENTITY_DIR_NAME;
import static com.symelia.security.config.SecurityConfigurationDefaults.PASSWORD_CHARACTER_LIMIT;
import static com.symelia.security.config.SecurityConfigurationDefaults.PASSWORD_PROPERTY;
import static com.symelia.security.config.SecurityConfigurationDefaults.TERRACOTTA_SECURITY_ALIAS;
import static com.symelia.security.config.SecurityConfigurationDefaults.USERNAME_CHARACTER_LIMIT;
import static com.symelia.security.config.SecurityConfigurationDefaults.USERNAME_PROPERTY;

public abstract class TerracottaSecurityManagerBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(TerracottaSecurityManagerBuilder.class);
  public static int CREDENTIAL_CHARACTER_LIMIT = 1024;
  private final Path securityRootDirectory;
  /**
   * Locates subdirectories of the root, namely the trusted authority and identity directories, for
   * building the trust manager and for logging.
   */
  private final SecurityRootDirectoryResolver securityRootDirectoryResolver;

  protected TerracottaSecurityManagerBuilder(Path securityRootDirectory) {
    this.securityRootDirectory = securityRootDirectory;
    this.securityRootDirectoryResolver = new SecurityRootDirectoryResolver(securityRootDirectory);
  }

  /**
   * Inspects the root directory and reports which certificates and files it holds; build calls it
   * once, before any other hook, and derives every flag from its result.
   */
  protected abstract SecurityRootDirectoryStructure validate();

  protected abstract boolean isCertificateAuthenticationEnabled(SecurityRootDirectoryStructure structure);

  protected abstract AuthenticationScheme getAuthenticationScheme();

  protected abstract UserAuthenticator createUserAuthenticator();

  protected abstract boolean isAuthorizationEnabled();

  /**
   * build looks up the chain of the returned manager under TERRACOTTA_SECURITY_ALIAS and validates
   * it against the trust manager.
   */
  protected abstract TerracottaKeyManager getTerracottaKeyManager(Path identityKeystore, String commonName);

  public TerracottaSecurityManager build() {
    // With no root directory, nothing is validated or loaded, and a manager with every feature
    // disabled is returned.
    if (securityRootDirectory == null) {
      LOGGER.info("No security root directory configured");
      return new TerracottaSecurityManager();
    }

    LOGGER.info("Configured directory for security root directory is {}", securityRootDirectory);

    SecurityRootDirectoryStructure structure = validate();

    // SSL depends only on a trusted authority certificate being present; without one, an identity
    // certificate is ignored and the key manager and keystore stay null.
    boolean sslEnabled = structure.hasTrustedAuthorityCertificate();
    Path identityKeystore = null;

    AuthenticationScheme authenticationScheme = getAuthenticationScheme();
    boolean certificateAuthenticationEnabled = isCertificateAuthenticationEnabled(structure);
    boolean hasPasswordToPresent = structure.hasCredentialsFile();
    // Enabled if any of the credentials, users XML or LDAP properties files is present, so a
    // credentials file alone is enough to turn it on.
    boolean passwordAuthenticationEnabled = hasPasswordToPresent || structure.hasUsersXmlFile() || structure.hasLdapPropertiesFile();

    TerracottaKeyManager terracottaKeyManager = null;
    TerracottaTrustManager terracottaTrustManager = null;

    String username = null;
    String password = null;

    // Called even when SSL and credentials are absent; a null result makes isAuthenticationEnabled
    // report false.
    UserAuthenticator userAuthenticator = createUserAuthenticator();

    boolean authorizationEnabled = isAuthorizationEnabled();

    if (sslEnabled) {
      Path trustedAuthorityDirectory = securityRootDirectoryResolver.resolveTrustedAuthorityDirectory();
      terracottaTrustManager = new TerracottaTrustManager(trustedAuthorityDirectory, structure.getTrustedAuthorityCertificates());
      LOGGER.info("Successfully created TerracottaTrustManager using security root directory {}", securityRootDirectory);

      if (structure.hasIdentityCertificate()) {
        identityKeystore = structure.getLatestIdentityCertificatePath();
        String commonName = structure.getLatestIdentityCertificateCommonName();

        terracottaKeyManager = getTerracottaKeyManager(identityKeystore, commonName);
        // A keystore whose identity is not trusted by the configured authorities stops the build
        // with an exception instead of producing a manager.
        validateConfiguredCertificateChain(terracottaKeyManager, terracottaTrustManager);
        LOGGER.info("Successfully created TerracottaKeyManager using security root directory {}", securityRootDirectory);
      }
    }

    if (hasPasswordToPresent) {
      Credentials credentials = loadCredentials();
      username = credentials.getUsername();
      password = credentials.getPassword();
      LOGGER.info("Successfully loaded {} from {} directory {}", CREDENTIALS_FILENAME, IDENTITY_DIR_NAME, securityRootDirectoryResolver.resolveIdentityDirectory());
    }

    return new TerracottaSecurityManager(securityRootDirectory, sslEnabled, identityKeystore, terracottaKeyManager, terracottaTrustManager, authenticationScheme, certificateAuthenticationEnabled, passwordAuthenticationEnabled, hasPasswordToPresent, username, password, userAuthenticator, authorizationEnabled);
  }

  /**
   * Reads the identity directory's credentials file as Java properties and accepts it only when it
   * holds exactly a username property and a password property. The username must be non-empty and
   * at most USERNAME_CHARACTER_LIMIT characters long. The password may be empty but must not
   * exceed PASSWORD_CHARACTER_LIMIT. The checks run in order, so a file missing both properties
   * reports the username first.
   */
  private Credentials loadCredentials() {
    Path credentialsFile = FileUtils.getPath(securityRootDirectory, IDENTITY_DIR_NAME, CREDENTIALS_FILENAME);

    Properties properties = new Properties();
    try (InputStream credentialsStream = Files.newInputStream(credentialsFile)) {
      properties.load(credentialsStream);
    } catch (IOException e) {
      // A read failure, including a missing file, becomes a SecurityConfigurationException that
      // names the file.
      throw new SecurityConfigurationException(String.format("There was a problem loading the %s file %s", CREDENTIALS_FILENAME, credentialsFile));
    }

    String username = properties.getProperty(USERNAME_PROPERTY);
    String password = properties.getProperty(PASSWORD_PROPERTY);

    if (username == null) {
      throw new SecurityConfigurationException(String.format("The %s file %s is missing the '%s' property", CREDENTIALS_FILENAME, credentialsFile, USERNAME_PROPERTY));
    }

    if (username.isEmpty()) {
      throw new SecurityConfigurationException(String.format("The '%s' property in %s file %s is empty", USERNAME_PROPERTY, CREDENTIALS_FILENAME, credentialsFile));
    }

    if (username.length() > USERNAME_CHARACTER_LIMIT) {
      throw new SecurityConfigurationException(String.format("The '%s' property in the %s file %s cannot exceed %s characters", USERNAME_PROPERTY, CREDENTIALS_FILENAME, credentialsFile, USERNAME_CHARACTER_LIMIT));
    }

    if (password == null) {
      throw new SecurityConfigurationException(String.format("The %s file %s is missing the '%s' property", CREDENTIALS_FILENAME, credentialsFile, PASSWORD_PROPERTY));
    }

    if (password.length() > PASSWORD_CHARACTER_LIMIT) {
      throw new SecurityConfigurationException(String.format("The '%s' property in the %s file %s cannot exceed %s characters", PASSWORD_PROPERTY, CREDENTIALS_FILENAME, credentialsFile, PASSWORD_CHARACTER_LIMIT));
    }

    // Both keys are known to exist here, so any size other than two means extra keys; a file with
    // username, password and one more entry has size 3 and is rejected.
    if (properties.size() != 2) {
      throw new SecurityConfigurationException(String.format("The %s file has a property other than the allowed properties: '%s' and '%s'", credentialsFile, USERNAME_PROPERTY, PASSWORD_PROPERTY));
    }

    return new Credentials(username, password);
  }

  /**
   * Fetches the chain stored under TERRACOTTA_SECURITY_ALIAS and has the trust manager validate it
   * with auth type RSA. The error text is built up front, so the same message is given to the
   * trust manager, logged, and used for the wrapping SecurityConfigurationException, which keeps
   * the CertificateException as its cause.
   */
  private static void validateConfiguredCertificateChain(TerracottaKeyManager terracottaKeyManager, TerracottaTrustManager terracottaTrustManager) {
    X509Certificate[] certificateChain = terracottaKeyManager.getCertificateChain(TERRACOTTA_SECURITY_ALIAS);
    String errMsg = String.format("The identity certificate with alias %s in the keystore file %s is not trusted by the authorities defined in the truststore file(s) %s", TERRACOTTA_SECURITY_ALIAS, terracottaKeyManager.getKeystorePath(), terracottaTrustManager.getTruststorePaths());

    try {
      terracottaTrustManager.validateCertificateChain(certificateChain, "RSA", errMsg);
      LOGGER.info("Validated certificate chain with alias {} in keystore file {} using truststore file(s) {}", TERRACOTTA_SECURITY_ALIAS, terracottaKeyManager.getKeystorePath(), terracottaTrustManager.getTruststorePaths());
    } catch (CertificateException e) {
      LOGGER.error(errMsg);
      throw new SecurityConfigurationException(errMsg, e);
    }
  }

  /**
   * Carries the two checked values out of loadCredentials; build copies them straight into the
   * manager.
   */
  private static class Credentials {
    private String username;
    private String password;

    Credentials(String username, String password) {
      this.username = username;
      this.password = password;
    }

    public String getUsername() {
      return username;
    }

    public String getPassword() {
      return password;
    }
  }
}
