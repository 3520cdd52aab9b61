/*
 * Holds one immutable snapshot of the security settings that TerracottaSecurityManagerBuilder
 * produces: the security root directory, whether SSL is on, the key and trust managers, the
 * authentication and authorization choices, and any username and password to present. Every field
 * is final and set once in the full constructor. The no-argument constructor stands for a node
 * with no security configured. Readers only query the instance, so connection code such as
 * ClientAuthenticationBufferManagerFactory can pull the username and password from one shared
 * instance for each new channel.
 */
package com.symelia.security;

import com.symelia.security.authentication.AuthenticationScheme;
import com.symelia.security.authentication.UserAuthenticator;
import com.symelia.security.ssl.TerracottaKeyManager;
import com.symelia.security.ssl.TerracottaTrustManager;

import java.nio.file.Path;

public class TerracottaSecurityManager {

  private final Path securityRootDirectory;
  private final boolean sslEnabled;
  private final Path identityKeystore;
  private final TerracottaKeyManager terracottaKeyManager;
  private final TerracottaTrustManager terracottaTrustManager;
  private final AuthenticationScheme authenticationScheme;
  private final boolean certificateAuthenticationEnabled;
  private final boolean passwordAuthenticationEnabled;
  private final boolean hasPasswordToPresent;
  private final String username;
  private final String password;
  private final UserAuthenticator userAuthenticator;
  private final boolean authorizationEnabled;

  public TerracottaSecurityManager() {
    // Every reference is null and every flag is false, so SSL, authentication and authorization
    // all report disabled; the builder returns this when no security root directory is set.
    this(null, false, null, null, null, null, false, false, false, null, null, null, false);
  }

  public TerracottaSecurityManager(Path securityRootDirectory, boolean sslEnabled, Path identityKeystore, TerracottaKeyManager terracottaKeyManager, TerracottaTrustManager terracottaTrustManager, AuthenticationScheme authenticationScheme, boolean certificateAuthenticationEnabled, boolean passwordAuthenticationEnabled, boolean hasPasswordToPresent, String username, String password, UserAuthenticator userAuthenticator, boolean authorizationEnabled) {
    this.securityRootDirectory = securityRootDirectory;
    this.sslEnabled = sslEnabled;
    this.identityKeystore = identityKeystore;
    this.terracottaKeyManager = terracottaKeyManager;
    this.terracottaTrustManager = terracottaTrustManager;
    this.authenticationScheme = authenticationScheme;
    this.certificateAuthenticationEnabled = certificateAuthenticationEnabled;
    this.passwordAuthenticationEnabled = passwordAuthenticationEnabled;
    this.hasPasswordToPresent = hasPasswordToPresent;
    this.username = username;
    this.password = password;
    this.userAuthenticator = userAuthenticator;
    this.authorizationEnabled = authorizationEnabled;
  }

  public Path getSecurityRootDirectory() {
    return securityRootDirectory;
  }

  public boolean isSslEnabled() {
    return sslEnabled;
  }

  /**
   * Returns an empty array rather than null when no trust manager was built, so callers can
   * iterate or pass the result on without a null check.
   */
  public TerracottaTrustManager[] getTerracottaTrustManagers() {
    if (terracottaTrustManager == null) {
      return new TerracottaTrustManager[0];
    }
    return new TerracottaTrustManager[]{terracottaTrustManager};
  }

  public Path getIdentityKeystore() {
    return identityKeystore;
  }

  /**
   * Has the same shape as the trust manager accessor: zero elements when no identity certificate
   * was configured, otherwise exactly one.
   */
  public TerracottaKeyManager[] getTerracottaKeyManagers() {
    if (terracottaKeyManager == null) {
      return new TerracottaKeyManager[0];
    }
    return new TerracottaKeyManager[]{terracottaKeyManager};
  }

  public AuthenticationScheme getAuthenticationScheme() {
    return authenticationScheme;
  }

  public boolean isCertificateAuthenticationEnabled() {
    return certificateAuthenticationEnabled;
  }

  public boolean isPasswordAuthenticationEnabled() {
    return passwordAuthenticationEnabled;
  }

  public boolean hasPasswordToPresent() {
    return hasPasswordToPresent;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public UserAuthenticator getUserAuthenticator() {
    return userAuthenticator;
  }

  /**
   * Depends only on whether an authenticator was supplied, not on the certificate or password
   * flags, so it is decided independently of isPasswordAuthenticationEnabled.
   */
  public boolean isAuthenticationEnabled() {
    return userAuthenticator != null;
  }

  public boolean isAuthorizationEnabled() {
    return authorizationEnabled;
  }
}
