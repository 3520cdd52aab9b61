/*
 * Lists the supported authentication schemes, each carrying a display label that toSentenceCase
 * returns.
 */
package com.symelia.security.authentication;

public enum AuthenticationScheme {
  CERTIFICATE("Certificate"),
  FILE("File"),
  LDAP("LDAP");

  private final String sentenceCase;

  AuthenticationScheme(String sentenceCase) {
    this.sentenceCase = sentenceCase;
  }

  public String toSentenceCase() {
    return sentenceCase;
  }
}
