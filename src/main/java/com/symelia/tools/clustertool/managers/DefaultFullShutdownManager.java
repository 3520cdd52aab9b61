/*
 * Shuts down a whole cluster in a safe order. stopCluster stores the extra options, then hands
 * executeCommand a pre-check, the same handler for two callback slots, and a predicate that
 * accepts a forced request or a fully healthy cluster. The pre-check tolerates an unhealthy
 * cluster only when forced with at least one reachable server. It then asks every server whether
 * shutdown is safe and reports any answer other than in-progress or success. The handler prepares
 * all servers, stops passives, then actives, and falls back to a hard stop if any step throws.
 */
package com.symelia.tools.clustertool.managers;

import com.symelia.shutdown.common.ExtraShutdownOptions;
import com.symelia.shutdown.common.ShutdownRequest;
import com.symelia.shutdown.common.ShutdownResult;
import com.symelia.tools.clustertool.exceptions.ClusterToolException;
import com.symelia.tools.clustertool.exceptions.DetailedErrorStatus;
import com.symelia.tools.clustertool.result.ClusterToolCommandResults;
import com.symelia.tools.clustertool.result.ShutdownErrorCode;
import com.symelia.tools.clustertool.state.ClusterStateReader;
import com.symelia.tools.config.Cluster;
import com.symelia.tools.config.ClusterConfiguration;
import com.symelia.tools.config.Server;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultFullShutdownManager extends AbstractShutdownManager implements FullShutdownManager {
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultFullShutdownManager.class);
  protected static final String SAFE_SHUTDOWN_ERROR = "Unable to process safe shutdown request";

  public DefaultFullShutdownManager(final TopologyManager topologyManager, final CommonEntityManager entityManager) {
    super(topologyManager, entityManager);
  }

  @Override
  protected String getCommandSpecificError() {
    return SAFE_SHUTDOWN_ERROR;
  }

  @Override
  public void stopCluster(String clusterName, List<String> hostPortList, ExtraShutdownOptions shutdownOptions) {
    // The options must be stored before executeCommand runs, because the pre-check, the predicate
    // and the option string sent to servers all read them through getExtraOptions().
    setExtraOptions(shutdownOptions);
    // In the last argument a forced request passes regardless of health; otherwise allNodesHealthy
    // must hold. It is given null where preFullShutdownChecks passes a flag to learn whether any
    // server was reachable.
    executeCommand(clusterName,
            hostPortList,
            this::preFullShutdownChecks,
            this::fullShutdownHandler,
            this::fullShutdownHandler,
            d -> getExtraOptions().isForce() || d.allNodesHealthy(null));
  }

  private void preFullShutdownChecks(ClusterConfiguration clusterConfiguration) {
    // allNodesHealthy fills this to show whether at least one server was reachable; it is read
    // only when the cluster is unhealthy.
    AtomicBoolean anyReachableServer = new AtomicBoolean(false);
    ClusterStateReader stateReader = getClusterStateReader();
    LOGGER.debug("Detailed Cluster Status :{}{}{}", System.lineSeparator(), stateReader, System.lineSeparator());
    if (!stateReader.allNodesHealthy(anyReachableServer)) {
      // an unhealthy cluster is only tolerated for a forced shutdown with at least one reachable server
      DetailedErrorStatus status = ShutdownErrorCode.CLUSTER_NOT_FULLY_HEALTHY
              .getDetailedErrorStatus(
                      stateReader.getServerSpecificErrors(true),
                      clusterConfiguration.getClusterName()
              );
      if (getExtraOptions().isForce() && anyReachableServer.get()) {
        DetailedErrorStatus.warnMessage(LOGGER, status, "Continuing forced shutdown");
      } else {
        throw new ClusterToolException(ClusterToolCommandResults.StatusCode.FAILURE, status, SAFE_SHUTDOWN_ERROR);
      }
    }
    List<Server> servers = clusterConfiguration.getCluster().getServers();
    String optionString = getExtraOptions().toString();
    // An empty option string sends the plain SAFE_TO_SHUTDOWN request; otherwise the options text
    // is sent along with it.
    Stream<AbstractDiagnosticMBeanManager.DiagResult<ShutdownResult>> responseStream = optionString.isEmpty() ?
            sendRequestToAllServers(servers, new ShutdownDiagRequest(ShutdownRequest.SAFE_TO_SHUTDOWN)) :
            sendRequestToAllServers(servers, new ShutdownDiagRequest(ShutdownRequest.SAFE_TO_SHUTDOWN), optionString);

    // Only objecting servers are kept; SHUTDOWN_IN_PROGRESS counts as acceptable, so a server
    // already shutting down does not block the command.
    final List<AbstractDiagnosticMBeanManager.DiagResult<ShutdownResult>> serverShutdownResults = responseStream
            .filter(shutdownResult ->
                    !Arrays.asList(ShutdownResult.SHUTDOWN_IN_PROGRESS, ShutdownResult.SUCCESS).contains(shutdownResult
                            .getDiagExecutionResult()))
            .collect(Collectors.toList());

    if (!serverShutdownResults.isEmpty()) {
      // Reached only when at least one server answered with neither SUCCESS nor
      // SHUTDOWN_IN_PROGRESS; reportOrThrowError decides whether this aborts.
      reportOrThrowError(serverShutdownResults, clusterConfiguration.getClusterName());
    }
  }

  private void fullShutdownHandler(ClusterConfiguration clusterConfiguration) {
    Cluster cluster = clusterConfiguration.getCluster();
    LOGGER.info("{}Shutting down cluster: {}", System.lineSeparator(), clusterConfiguration.getClusterName());

    LOGGER.info("STEP (1/3): Preparing to shut down");
    prepareToShutdownInternal(cluster.getServers());
    // The phase moves on only after every server has been prepared and before any server is
    // stopped.
    moveToStoppingServersPhase();

    try {
      LOGGER.info("STEP (2/3): Stopping all passive servers first");
      // The servers still up are only logged; actives are stopped next either way.
      Set<Server> serversStillUp = stopIfPassiveInternal(cluster.getServers(), 1);

      if (LOGGER.isDebugEnabled() && !serversStillUp.isEmpty()) {
        LOGGER.debug(String.format("Following servers `%s` still up after passives are shutdown", serversStillUp));
      }

      LOGGER.info("STEP (3/3): Stopping all active servers");
      stopActiveExpectingNoMore(cluster.getServers());
    } catch (Exception e) {
      LOGGER.warn("Unable to stop servers in the correct order. Doing a hard stop");
      hardStopInternal(cluster.getServers());
    }
  }

  private void stopActiveExpectingNoMore(List<Server> servers) {
    // Once the passives are gone, stopping the actives should leave no server running. Any
    // survivor is turned into an exception, which fullShutdownHandler answers with a hard stop.
    Set<Server> serverStillUp = stopIfActiveInternal(servers);

    if (!serverStillUp.isEmpty()) {
      throw new IllegalStateException(String.format("Following server(s) are still up even after a full shutdown:%n%s%n" +
              "Please inspect server logs for more information", serverStillUp));
    }
  }
}
