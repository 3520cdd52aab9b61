/*
 * Immutable value describing a security root directory setup: connection role, SSL flag,
 * authentication and authorization schemes, and whitelist flag. Equality and hashing both use all
 * five fields.
 */
package com.symelia.security;

import com.symelia.security.authentication.AuthenticationScheme;
import com.symelia.security.authentication.AuthorizationScheme;

import java.util.Objects;

public class SecurityRootDirectoryConfiguration {

  private final ConfigurationType configurationType;
  private final boolean ssl;
  private final AuthenticationScheme authenticationScheme;
  private final AuthorizationScheme authorizationScheme;
  private final boolean whitelist;

  public SecurityRootDirectoryConfiguration(ConfigurationType configurationType, boolean ssl, AuthenticationScheme authenticationScheme, AuthorizationScheme authorizationScheme, boolean whitelist) {
    this.configurationType = configurationType;
    this.ssl = ssl;
    this.authenticationScheme = authenticationScheme;
    this.authorizationScheme = authorizationScheme;
    this.whitelist = whitelist;
  }

  /**
   * Because of the exact class match, an instance of a subclass never equals an instance of this
   * class.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SecurityRootDirectoryConfiguration that = (SecurityRootDirectoryConfiguration) o;
    return configurationType == that.configurationType &&
        ssl == that.ssl &&
        whitelist == that.whitelist &&
        authenticationScheme == that.authenticationScheme &&
        authorizationScheme == that.authorizationScheme;
  }

  @Override
  public int hashCode() {
    return Objects.hash(configurationType, ssl, authenticationScheme, authorizationScheme, whitelist);
  }

  @Override
  public String toString() {
    // A null scheme prints as null; otherwise toSentenceCase supplies the text.
    String authcScheme = authenticationScheme == null ? null : authenticationScheme.toSentenceCase();
    String authzScheme = authorizationScheme == null ? null : authorizationScheme.toSentenceCase();
    // The SSL flag is labelled with the role's protocol name, and the authorization and whitelist
    // parts appear only when the role allows them. For example, CLIENT with SSL and no scheme
    // gives SecurityRootDirectoryConfiguration{ssl-tls=true, authenticationScheme=null}.
    return String.format("SecurityRootDirectoryConfiguration{%s=%s, authenticationScheme=%s%s%s}",
        configurationType.getProtocolName(),
        ssl,
        authcScheme,
        configurationType.isAllowedAuthorization() ? ", authorizationScheme=" + authzScheme : "",
        configurationType.isAllowedWhitelist() ? ", whitelist=" + whitelist : ""
    );
  }
}
