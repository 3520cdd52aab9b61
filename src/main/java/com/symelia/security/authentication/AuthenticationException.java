/*
 * Checked exception declared by UserAuthenticator.authenticateUser; it adds no fields or
 * constructors.
 */
package com.symelia.security.authentication;

public class AuthenticationException extends Exception {


}
