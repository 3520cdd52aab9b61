/*
 * Authenticates a username and password, returning a set of strings or throwing
 * AuthenticationException.
 */
package com.symelia.security.authentication;

import java.util.Set;

public interface UserAuthenticator {
  Set<String> authenticateUser(String username, String password) throws AuthenticationException;
}
