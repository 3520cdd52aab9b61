/*
 * Outcomes of a shutdown request: success, still in progress, failure, timeout, or why the node
 * was not ready or the request was invalid.
 */
package com.symelia.shutdown.common;

public enum ShutdownResult {
  SUCCESS,
  SHUTDOWN_IN_PROGRESS,
  SHUTDOWN_FAILURE,
  SHUTDOWN_TIMEDOUT,
  INVALID_STATE_FOR_SHUTDOWN,
  NOT_READY_FOR_SHUTDOWN_JUST_STARTING,
  NOT_READY_FOR_SHUTDOWN_CLIENTS_CONNECTED,
  NOT_READY_FOR_SHUTDOWN_CRITICAL_OPERATIONS,
  INVALID_OPTIONS_FOR_SHUTDOWN
}
