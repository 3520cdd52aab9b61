/*
 * Turns ShutdownResult values reported for a shutdown request into error codes with user-facing
 * messages. It can also wrap a code and per-server errors in a DefaultDetailedErrorStatus. Each
 * ShutdownResult appears in at most one constant's list, so the reverse lookup gives a single
 * answer.
 */
package com.symelia.tools.clustertool.result;

import com.symelia.shutdown.common.ShutdownResult;
import com.symelia.tools.clustertool.exceptions.DetailedErrorCode;
import com.symelia.tools.clustertool.exceptions.DetailedErrorStatus;
import com.symelia.tools.clustertool.exceptions.ServerError;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

public enum ShutdownErrorCode implements DetailedErrorCode {
  CLUSTER_NOT_FULLY_HEALTHY("Either cluster is not fully formed or one or more server(s) are not reachable"),
  BACKUP_IN_PROGRESS("Backup is in progress",ShutdownResult.NOT_READY_FOR_SHUTDOWN_CRITICAL_OPERATIONS),
  CLIENTS_CONNECTED("Clients are connected and live",ShutdownResult.NOT_READY_FOR_SHUTDOWN_CLIENTS_CONNECTED),
  NOT_READY_FOR_SHUTDOWN("Cluster not ready for a shutdown",ShutdownResult.NOT_READY_FOR_SHUTDOWN_JUST_STARTING),
  SHUTDOWN_TIMED_OUT("Timed out trying to reach the server",ShutdownResult.SHUTDOWN_TIMEDOUT),
  SERVERS_NOT_REACHABLE("Server(s) are not reachable"),
  SERVER_NOT_REACHABLE("Server is not reachable"),
  SERVER_INVALID_STATE("Server is not in the correct state for shutdown",ShutdownResult.INVALID_STATE_FOR_SHUTDOWN),
  SERVER_ERROR("Server reported unexpected error",ShutdownResult.SHUTDOWN_FAILURE,ShutdownResult.INVALID_OPTIONS_FOR_SHUTDOWN);

  private final String errorMessage;
  /**
   * Empty for codes that callers pick directly, such as SERVER_NOT_REACHABLE or
   * CLUSTER_NOT_FULLY_HEALTHY, which mapToDetailedErrorCode never returns.
   */
  private final List<ShutdownResult> mappedShutdownErrorList;

  ShutdownErrorCode(String errorMessage, ShutdownResult... mappedShutdownErrors) {
    this.errorMessage = errorMessage;
    // Zero varargs gives an empty list, so contains then matches nothing.
    if(mappedShutdownErrors.length>0){
      this.mappedShutdownErrorList = Arrays.asList(mappedShutdownErrors);
    } else {
      this.mappedShutdownErrorList = Collections.emptyList();
    }
  }

  @Override
  public String getName() {
    return name();
  }

  @Override
  public String getMessage() {
    return errorMessage;
  }

  private boolean contains(ShutdownResult result){
    return this.mappedShutdownErrorList.contains(result);
  }

  public DetailedErrorStatus getDetailedErrorStatus(List<ServerError> serverErrorList, String clusterName) {
    return new DefaultDetailedErrorStatus(serverErrorList, this , clusterName);
  }

  /**
   * Example: NOT_READY_FOR_SHUTDOWN_CLIENTS_CONNECTED returns CLIENTS_CONNECTED.
   * INVALID_OPTIONS_FOR_SHUTDOWN returns SERVER_ERROR through its own list, and a result found in
   * no list falls back to SERVER_ERROR as well.
   */
  public static DetailedErrorCode mapToDetailedErrorCode(ShutdownResult diagExecutionResult) {
    return Stream.of(ShutdownErrorCode.values())
            .filter(x->x.contains(diagExecutionResult))
            .findAny()
            .orElse(SERVER_ERROR);
  }
}
