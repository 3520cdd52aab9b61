/*
 * Checked exception that can be built empty, from a message and a cause, or from a cause alone.
 */
package com.symelia.multi_stripe.scaling_entity.common;

public class ScalingException extends Exception {

  private static final long serialVersionUID = 1L;

  public ScalingException() {
    super();
  }

  public ScalingException(String message, Throwable cause) {
    super(message, cause);
  }

  public ScalingException(Throwable cause) {
    super(cause);
  }
}
