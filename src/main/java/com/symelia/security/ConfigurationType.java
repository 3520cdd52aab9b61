/*
 * Connection roles, each naming the protocol printed beside its SSL flag and saying whether
 * authorization and whitelist settings apply to it.
 */
package com.symelia.security;

public enum ConfigurationType {
  /**
   * Only TMS_BROWSER allows authorization and only SERVER allows a whitelist.
   * SecurityRootDirectoryConfiguration.toString prints those fields only when the role allows
   * them.
   */
  CLIENT("ssl-tls", false, false),
  TMS_BROWSER("https", true, false),
  SERVER("ssl-tls", false, true);

  private final String protocolName;
  private final boolean allowedAuthorization;
  private final boolean allowedWhitelist;

  ConfigurationType(String protocolName, boolean allowedAuthorization, boolean allowedWhitelist) {
    this.protocolName = protocolName;
    this.allowedAuthorization = allowedAuthorization;
    this.allowedWhitelist = allowedWhitelist;
  }

  public String getProtocolName() {
    return protocolName;
  }

  public boolean isAllowedAuthorization() {
    return allowedAuthorization;
  }

  public boolean isAllowedWhitelist() {
    return allowedWhitelist;
  }
}
