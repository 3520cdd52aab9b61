/*
 * Unchecked exception for invalid security configuration, optionally wrapping the exception that
 * caused it.
 */
package com.symelia.security.exception;

/**
 * Security configuration related runtime errors
 *
 */
public class SecurityConfigurationException extends RuntimeException {

  public SecurityConfigurationException(String message) {
    super(message);
  }

  public SecurityConfigurationException(String message, Exception e) {
    super(message, e);
  }
}
