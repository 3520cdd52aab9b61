/*
 * Drives the shutdown of a set of servers by sending ShutdownRequest diagnostic commands through
 * the inherited diagnostic channel and turning the string replies into ShutdownResult values.
 * Subclasses call prepareToShutdownInternal to ready the servers; its failures throw or, under the
 * force option, only warn. The stop helpers then resend until no server answers with anything but
 * a timeout, and abortShutdown rolls back. The volatile stoppingServers flag, set by
 * moveToStoppingServersPhase, makes send timeouts silent once servers are expected to go down, and
 * extraOptions carries the force setting between calls.
 */
package com.symelia.tools.clustertool.managers;

import com.symelia.shutdown.common.ExtraShutdownOptions;
import com.symelia.shutdown.common.ShutdownRequest;
import com.symelia.shutdown.common.ShutdownResult;
import com.symelia.tools.clustertool.exceptions.ClusterToolException;
import com.symelia.tools.clustertool.exceptions.DetailedErrorStatus;
import com.symelia.tools.clustertool.exceptions.ServerError;
import com.symelia.tools.clustertool.result.ClusterToolCommandResults;
import com.symelia.tools.clustertool.result.DefaultDetailedErrorStatus;
import com.symelia.tools.clustertool.result.ShutdownErrorCode;
import com.symelia.tools.config.Server;
import com.symelia.tools.util.ConnectionPropertiesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractShutdownManager extends AbstractDiagnosticMBeanManager<ShutdownRequest, ShutdownResult> {
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractShutdownManager.class);
  public static final String DIAGNOSTIC_NAME = "Shutdown";
  /**
   * Read once at construction; Long.parseLong throws NumberFormatException if the configured value
   * is not a whole number.
   */
  private final long shutdownRequestTimeoutMillis;
  /**
   * Only ever set to true here, so once the stopping phase starts, every later send timeout is
   * tolerated.
   */
  private volatile boolean stoppingServers = false;
  /**
   * Starts with default options, so isForce() is whatever the builder defaults to until
   * setExtraOptions replaces it.
   */
  private volatile ExtraShutdownOptions extraOptions = ExtraShutdownOptions.builder().build();

  public AbstractShutdownManager(TopologyManager topologyManager, CommonEntityManager entityManager) {
    // The pre-shutdown connection timeout is handed to the base class as a supplier rather than as
    // a fixed value.
    super(topologyManager, entityManager, ConnectionPropertiesUtil::getPreShutdownConnectionTimeout);
    shutdownRequestTimeoutMillis = Long.parseLong(ConnectionPropertiesUtil.getShutdownRequestTimeout());
  }

  @Override
  protected String getDiagnosticName() {
    return DIAGNOSTIC_NAME;
  }

  @Override
  protected ShutdownResult responseToResult(String response, boolean responseForSet) {
    if (responseForSet) throw new AssertionError("Internal Error: Shutdown manager does not call set");
    // "timeout" is matched in any case; any other reply must exactly match an enum constant name,
    // or valueOf throws IllegalArgumentException.
    return (response.toLowerCase().equals("timeout")) ? ShutdownResult.SHUTDOWN_TIMEDOUT : ShutdownResult.valueOf(response);
  }

  @Override
  protected ShutdownResult handleTimeoutDuringSend() {
    if (stoppingServers) {
      // timeouts are tolerated once servers are being stopped
    } else {
      // Before the stopping phase, the base class's timeout handling runs, and TIMEDOUT is
      // returned only if it returns normally.
      super.handleTimeoutDuringSend();
    }
    return ShutdownResult.SHUTDOWN_TIMEDOUT;
  }

  @Override
  protected void logMsg(final Server server, final String suffixMsg) {
    // "Invalid JMX" is tested first, so a message containing both it and "Exception" gets the
    // version warning.
    if (suffixMsg.contains("Invalid JMX")) {
      LOGGER.warn("{}: {}", server.getHostPort(), "Possibly talking to wrong version of server. Please inspect server logs for details");
    } else if (suffixMsg.contains("Exception")) {
      LOGGER.info("{}: {}", server.getHostPort(), "Error on server. Please inspect server logs for details");
    } else {
      LOGGER.debug("{}: {}", server.getHostPort(), suffixMsg);
    }
  }

  @Override
  protected String getTimeoutResultAsString() {
    return ShutdownResult.SHUTDOWN_TIMEDOUT.name();
  }

  protected void moveToStoppingServersPhase() {
    stoppingServers = true;
  }

  protected void setExtraOptions(ExtraShutdownOptions extraShutdownOptions) {
    extraOptions = extraShutdownOptions;
  }

  protected ExtraShutdownOptions getExtraOptions() {
    return extraOptions;
  }

  /**
   * Returns the servers that still gave a non-timeout answer on the last attempt. Each retry goes
   * to the whole list with a shrinking timeout: with 10000 ms, attempts wait 10000, 5000, 3333,
   * 2500 and 2000 ms. There are at most five sends, and the loop stops early once all replies time
   * out.
   */
  protected Set<Server> stopIfActiveInternal(List<Server> servers) {
    LOGGER.debug("Stopping all actives in the server list {}.", servers);
    int numTries = 1;
    List<DiagResult<ShutdownResult>> serverShutdownResults;
    do {
      serverShutdownResults =
          sendRequestToAllServersWithTimeout(servers, new ShutdownDiagRequest(ShutdownRequest.STOP_IF_ACTIVE),
              shutdownRequestTimeoutMillis / numTries)
              .filter(shutdownResult -> shutdownResult.getDiagExecutionResult() != ShutdownResult.SHUTDOWN_TIMEDOUT)
              .collect(Collectors.toList());
    } while (!serverShutdownResults.isEmpty() && numTries++ <= 4);
    return serverShutdownResults.stream().map(DiagResult::getServer).collect(Collectors.toSet());
  }

  /**
   * Unlike the active case, every attempt uses the full timeout. The count is at most maxTries
   * sends, but always at least one: with maxTries 3 the checks run 1<3, 2<3, then 3<3 stops.
   */
  protected Set<Server> stopIfPassiveInternal(List<Server> servers, int maxTries) {
    LOGGER.debug("Stopping all passives in the server list {}.", servers);
    int numTries = 1;
    List<DiagResult<ShutdownResult>> serverShutdownResults;
    do {
      serverShutdownResults =
          sendRequestToAllServersWithTimeout(servers, new ShutdownDiagRequest(ShutdownRequest.STOP_IF_PASSIVE),
              shutdownRequestTimeoutMillis)
              .filter(shutdownResult -> shutdownResult.getDiagExecutionResult() != ShutdownResult.SHUTDOWN_TIMEDOUT)
              .collect(Collectors.toList());
    } while (!serverShutdownResults.isEmpty() && numTries++ < maxTries);
    return serverShutdownResults.stream().map(DiagResult::getServer).collect(Collectors.toSet());
  }

  /**
   * Uses the same five-attempt shrinking-timeout schedule as stopIfActiveInternal, but only warns
   * about servers still answering and returns nothing.
   */
  protected void hardStopInternal(List<Server> servers) {
    LOGGER.debug("Forcefully stopping all servers {}.", servers);
    int numTries = 1;
    List<DiagResult<ShutdownResult>> serverShutdownResults;
    do {
      serverShutdownResults =
          sendRequestToAllServersWithTimeout(servers, new ShutdownDiagRequest(ShutdownRequest.HARD_STOP),
              shutdownRequestTimeoutMillis / numTries)
              .filter(shutdownResult -> shutdownResult.getDiagExecutionResult() != ShutdownResult.SHUTDOWN_TIMEDOUT)
              .collect(Collectors.toList());
    } while (!serverShutdownResults.isEmpty() && numTries++ <= 4);
    if (!serverShutdownResults.isEmpty()) {
      LOGGER.warn(String.format("Following server(s) are still up even after forced shutdown:%n%s%n", serverShutdownResults
          .stream()
          .map(DiagResult::getServer)
          .collect(Collectors.toList())));
    }
  }

  protected void prepareToShutdownInternal(List<Server> servers) {
    LOGGER.debug("Preparing Shutdown for servers {}.", servers);
    List<DiagResult<ShutdownResult>> serverShutdownResults =
        sendRequestToAllServers(servers, new ShutdownDiagRequest(ShutdownRequest.PREPARE_TO_SHUTDOWN))
            .filter(shutdownResult -> shutdownResult.getDiagExecutionResult() != ShutdownResult.SUCCESS &&
                shutdownResult.getDiagExecutionResult() != ShutdownResult.SHUTDOWN_IN_PROGRESS)
            .collect(Collectors.toList());
    if (!serverShutdownResults.isEmpty()) {
      reportOrThrowError(serverShutdownResults, null);
    }
  }

  protected void reportOrThrowError(List<DiagResult<ShutdownResult>> serverShutdownResults, String clusterName) {
    DetailedErrorStatus status = convertToErrorStatus(serverShutdownResults, clusterName);
    // Under force, the failure is logged and the caller continues; otherwise the subclass's error
    // text goes into the exception.
    if (getExtraOptions().isForce()) {
      DetailedErrorStatus.warnMessage(LOGGER, status, "Continuing forced shutdown");
    } else {
      throw new ClusterToolException(ClusterToolCommandResults.StatusCode.FAILURE, status, getCommandSpecificError());
    }
  }

  protected void abortShutdown(List<Server> servers) {
    LOGGER.debug("Aborting Shutdown for servers {}.", servers);
    List<DiagResult<ShutdownResult>> serverAbortResults =
        sendRequestToAllServers(servers, new ShutdownDiagRequest(ShutdownRequest.ABORT_SHUTDOWN),
            "Unable to shut down some servers as the state may have changed")
            .filter(shutdownResult -> shutdownResult.getDiagExecutionResult() != ShutdownResult.SUCCESS)
            .collect(Collectors.toList());
    if (!serverAbortResults.isEmpty()) {
      List<Server> failedServers = serverAbortResults.stream().map(DiagResult::getServer).collect(Collectors.toList());
      LOGGER.warn("Aborting Shutdown failed for the following servers:\n{}\nThese servers may have already shut down.", failedServers);
    }
  }

  protected DetailedErrorStatus convertToErrorStatus(List<DiagResult<ShutdownResult>> serverShutdownResults, String clusterName) {
    ShutdownResult overallResult = ShutdownResult.SHUTDOWN_FAILURE;
    List<ServerError> serverSpecificErrors = new ArrayList<>();
    for (DiagResult<ShutdownResult> result : serverShutdownResults) {
      // The overall code is the result with the highest ordinal, floored at SHUTDOWN_FAILURE, so
      // it depends on the enum's declaration order; an empty list yields SHUTDOWN_FAILURE with no
      // server errors.
      if (result.getDiagExecutionResult().ordinal() > overallResult.ordinal()) {
        overallResult = result.getDiagExecutionResult();
      }
      serverSpecificErrors.add(new ServerError(result.getServer().getHostPort(),
          ShutdownErrorCode.mapToDetailedErrorCode(result.getDiagExecutionResult())));
    }
    return new DefaultDetailedErrorStatus(serverSpecificErrors,
        ShutdownErrorCode.mapToDetailedErrorCode(overallResult), clusterName);
  }

  protected abstract String getCommandSpecificError();

  /**
   * Wraps a ShutdownRequest and takes its command name from the enum constant itself.
   */
  protected static class ShutdownDiagRequest extends DiagRequest<ShutdownRequest> {
    protected ShutdownDiagRequest(ShutdownRequest request) {
      super(request);
    }

    @Override
    public String getCmdName() {
      return getDiagExecutionRequest().getCmdName();
    }
  }
}
