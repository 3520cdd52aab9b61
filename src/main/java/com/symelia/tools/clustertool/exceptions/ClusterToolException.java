/*
 * Unchecked exception that carries a command StatusCode and, only when built with the constructor
 * taking a DetailedErrorStatus, that status too. That constructor also builds its message through
 * DetailedErrorStatus.formatMessage. The other constructors leave the detailed status null.
 */
package com.symelia.tools.clustertool.exceptions;

import com.symelia.tools.clustertool.result.ClusterToolCommandResults.StatusCode;

public class ClusterToolException extends RuntimeException {
  private static final long serialVersionUID = -4486628717440257533L;
  private final StatusCode statusCode;
  private final DetailedErrorStatus detailedErrorStatus;

  public ClusterToolException(StatusCode statusCode, String message) {
    super(message);
    this.statusCode = statusCode;
    this.detailedErrorStatus = null;
  }

  public ClusterToolException(StatusCode statusCode, Throwable cause) {
    super(cause);
    this.statusCode = statusCode;
    this.detailedErrorStatus = null;
  }

  public ClusterToolException(StatusCode statusCode, String message, Throwable cause) {
    super(message, cause);
    this.statusCode = statusCode;
    this.detailedErrorStatus = null;
  }

  public ClusterToolException(StatusCode statusCode, DetailedErrorStatus status, String message) {
    super(DetailedErrorStatus.formatMessage(statusCode, status, message));
    this.statusCode = statusCode;
    this.detailedErrorStatus = status;
  }

  public StatusCode getStatusCode() {
    return statusCode;
  }

  /**
   * Returns null unless the instance came from the constructor that takes a DetailedErrorStatus.
   */
  public DetailedErrorStatus getDetailedErrorStatus() {
    return detailedErrorStatus;
  }
}
