/*
 * Error code contract giving a name and a message; ServerError.toString prints the message.
 */
package com.symelia.tools.clustertool.exceptions;

public interface DetailedErrorCode {

  public String getName();

  public String getMessage();
}
