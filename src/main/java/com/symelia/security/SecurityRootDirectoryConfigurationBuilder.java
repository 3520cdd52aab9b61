/*
 * Builds SecurityRootDirectoryConfiguration values for a role fixed by one of three factory
 * methods, because the constructor is private. Flags start false and schemes start null until set,
 * and build can be called repeatedly, each call taking the current values.
 */
package com.symelia.security;

import com.symelia.security.authentication.AuthenticationScheme;
import com.symelia.security.authentication.AuthorizationScheme;

public class SecurityRootDirectoryConfigurationBuilder {

  private final ConfigurationType configurationType;
  private boolean ssl;
  private AuthenticationScheme authenticationScheme;
  private AuthorizationScheme authorizationScheme;
  private boolean whitelist;

  public static SecurityRootDirectoryConfigurationBuilder client() {
    return new SecurityRootDirectoryConfigurationBuilder(ConfigurationType.CLIENT);
  }

  public static SecurityRootDirectoryConfigurationBuilder tmsBrowser() {
    return new SecurityRootDirectoryConfigurationBuilder(ConfigurationType.TMS_BROWSER);
  }

  public static SecurityRootDirectoryConfigurationBuilder server() {
    return new SecurityRootDirectoryConfigurationBuilder(ConfigurationType.SERVER);
  }

  private SecurityRootDirectoryConfigurationBuilder(ConfigurationType configurationType) {
    this.configurationType = configurationType;
  }

  /**
   * No method resets ssl or whitelist to false, so once withSsl or withWhitelist has been called,
   * this builder cannot produce a configuration without that flag.
   */
  public SecurityRootDirectoryConfigurationBuilder withSsl() {
    this.ssl = true;
    return this;
  }

  /**
   * Passing null restores the unset state, and the last call wins.
   */
  public SecurityRootDirectoryConfigurationBuilder withAuthenticationScheme(AuthenticationScheme authenticationScheme) {
    this.authenticationScheme = authenticationScheme;
    return this;
  }

  public SecurityRootDirectoryConfigurationBuilder withAuthorizationScheme(AuthorizationScheme authorizationScheme) {
    this.authorizationScheme = authorizationScheme;
    return this;
  }

  /**
   * Recorded for every role, though the result's toString shows it only for SERVER.
   */
  public SecurityRootDirectoryConfigurationBuilder withWhitelist() {
    this.whitelist = true;
    return this;
  }

  public SecurityRootDirectoryConfiguration build() {
    return new SecurityRootDirectoryConfiguration(
        configurationType,
        ssl,
        authenticationScheme,
        authorizationScheme,
        whitelist
    );
  }
}
