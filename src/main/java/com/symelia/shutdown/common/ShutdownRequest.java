/*
 * Lists the shutdown operations, each paired with the command name string that getCmdName returns,
 * for example HARD_STOP with hardStop.
 */
package com.symelia.shutdown.common;

public enum ShutdownRequest {
  SAFE_TO_SHUTDOWN("safeToShutdown"),
  PREPARE_TO_SHUTDOWN("prepareToShutdown"),
  STOP_IF_PASSIVE("stopIfPassive"),
  STOP_IF_ACTIVE("stopIfActive"),
  ABORT_SHUTDOWN("abortShutdown"),
  HARD_STOP("hardStop");

  private final String cmdName;

  ShutdownRequest(String cmdName) {
    this.cmdName = cmdName;
  }

  public String getCmdName() {
    return this.cmdName;
  }
}
