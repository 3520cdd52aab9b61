/*
 * Lists the authorization schemes, each carrying a display label that toSentenceCase returns.
 */
package com.symelia.security.authentication;

public enum AuthorizationScheme {
  AUTHENTICATED("Authenticated"),
  FILE("File"),
  LDAP("LDAP");

  private final String sentenceCase;

  AuthorizationScheme(String sentenceCase) {
    this.sentenceCase = sentenceCase;
  }

  public String toSentenceCase() {
    return sentenceCase;
  }
}
