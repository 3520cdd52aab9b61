/*
 * Describes one server, by host and port, that either failed with a DetailedErrorCode or is
 * reported in a named state. Equality and hashing use only the host and port, so two entries for
 * the same server with different codes or states count as equal.
 */
package com.symelia.tools.clustertool.exceptions;

import java.util.Objects;

public class ServerError {

  private final String serverHostPort;
  private final DetailedErrorCode errorCode;
  private final String currentState;

  public ServerError(String serverHostPort, String currentState) {
    this.serverHostPort = serverHostPort;
    this.errorCode = null;
    this.currentState = currentState;
  }

  public ServerError(String serverHostPort, DetailedErrorCode errorCode) {
    this.serverHostPort = serverHostPort;
    this.errorCode = errorCode;
    // The state stays empty for code-built errors; toString shows it only if the given code was
    // null.
    this.currentState = "";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ServerError that = (ServerError) o;
    return Objects.equals(serverHostPort, that.serverHostPort);
  }

  @Override
  public int hashCode() {
    return serverHostPort.hashCode();
  }

  @Override
  public String toString() {
    // A non-null code selects the "ServerError" form with the code's message, otherwise the
    // "ServerState" form with the state text.
    if (errorCode != null) {
      return "ServerError{" +
             "host='" + serverHostPort + '\'' +
             ", Error='" + errorCode.getMessage() + '\'' +
             '}';
    } else {
      return "ServerState{" +
             "host='" + serverHostPort + '\'' +
             ", State='" + currentState + '\'' +
             '}';
    }
  }
}
