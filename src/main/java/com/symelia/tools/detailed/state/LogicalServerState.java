/*
 * Gives the logical states of a server and maps reported state text onto them. parse never returns
 * UNREACHABLE or UNKNOWN.
 */
package com.symelia.tools.detailed.state;

public enum LogicalServerState {
  ACTIVE,
  ACTIVE_SUSPENDED,
  PASSIVE,
  PASSIVE_SUSPENDED,
  SYNCHRONIZING,
  UNREACHABLE,
  UNKNOWN;

  /**
   * Only ACTIVE counts as active; ACTIVE_SUSPENDED does not.
   */
  public boolean isActive() {
    return this == ACTIVE;
  }

  /**
   * Maps the state text a server reports; any other text throws IllegalArgumentException.
   */
  public static LogicalServerState parse(String serverState) {
    // String.valueOf turns null into the text "null". A null state therefore reaches the default
    // branch and throws IllegalArgumentException instead of the NullPointerException a switch on
    // null would give.
    switch (String.valueOf(serverState)) {
      case "ACTIVE-COORDINATOR":
        return ACTIVE;
      case "ACTIVE-SUSPENDED":
        return ACTIVE_SUSPENDED;
      case "PASSIVE-STANDBY":
        return PASSIVE;
      case "PASSIVE-SUSPENDED":
        return PASSIVE_SUSPENDED;
      case "PASSIVE-SYNCING":
        return SYNCHRONIZING;
      default:
        throw new IllegalArgumentException("Unknown server state: " + serverState);
    }
  }
}
