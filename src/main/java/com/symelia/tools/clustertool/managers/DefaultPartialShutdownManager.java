/*
 * Validates and carries out partial cluster shutdowns: stopping given servers if passive or if
 * active, all passives or all actives of a cluster, or a given set of servers in any role. Each
 * public entry point resets the per-request lists and passes executeCommand a configuration check,
 * a pre-shutdown check and a handler. The check resolves which servers to stop and asks each one
 * whether it is safe to shut down. The handler prepares those servers, stops them and aborts the
 * shutdown for any that stay up. Check and handler share state only through the instance list
 * fields, so the handler relies on the check having filled serversToShutdown, and overlapping
 * calls on one instance would overwrite each other's lists.
 */
package com.symelia.tools.clustertool.managers;

import com.symelia.shutdown.common.ExtraShutdownOptions;
import com.symelia.shutdown.common.ShutdownResult;
import com.symelia.tools.clustertool.exceptions.ClusterToolException;
import com.symelia.tools.clustertool.exceptions.DetailedErrorStatus;
import com.symelia.tools.clustertool.exceptions.ServerError;
import com.symelia.tools.clustertool.managers.AbstractDiagnosticMBeanManager.DiagResult;
import com.symelia.tools.clustertool.result.ClusterToolCommandResults.StatusCode;
import com.symelia.tools.clustertool.state.ClusterStateReader;
import com.symelia.tools.config.ClusterConfiguration;
import com.symelia.tools.config.Server;
import com.symelia.tools.config.Stripe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.symelia.shutdown.common.ShutdownRequest.SAFE_TO_SHUTDOWN;
import static com.symelia.shutdown.common.ShutdownResult.SHUTDOWN_IN_PROGRESS;
import static com.symelia.shutdown.common.ShutdownResult.SUCCESS;
import static com.symelia.tools.clustertool.result.ClusterToolCommandResults.StatusCode.FAILURE;
import static com.symelia.tools.clustertool.result.ClusterToolCommandResults.StatusCode.PARTIAL_FAILURE;
import static com.symelia.tools.clustertool.result.ShutdownErrorCode.SERVERS_NOT_REACHABLE;
import static com.symelia.tools.clustertool.result.ShutdownErrorCode.SERVER_NOT_REACHABLE;
import static java.lang.String.format;
import static java.lang.System.lineSeparator;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

public class DefaultPartialShutdownManager extends AbstractShutdownManager implements PartialShutdownManager {

  private final static Logger LOGGER = LoggerFactory.getLogger(DefaultPartialShutdownManager.class);
  private static final String PARTIAL_SHUTDOWN_ERROR = "Unable to process the partial shutdown request.";

  /**
   * Host:port strings supplied by the caller; the checks replace them with the sanitized form, and
   * shutdownHandler later compares them against the servers actually stopped.
   */
  private List<String> givenHostPortList = Collections.emptyList();
  /**
   * Servers the current command acts on; set by a check and emptied by a handler. The safety
   * checks read this field, so it must hold the right list before one is called.
   */
  private List<Server> serversToShutdown = Collections.emptyList();
  /**
   * Servers to stop as passives and as actives, used only by the stopServers path; the handler
   * empties both in its finally block.
   */
  private List<Server> serversToShutdownAsPassive;
  private List<Server> serversToShutdownAsActive = Collections.emptyList();

  public DefaultPartialShutdownManager(TopologyManager topologyManager, CommonEntityManager entityManager) {
    super(topologyManager, entityManager);
    this.serversToShutdownAsPassive = Collections.emptyList();
  }

  @Override
  protected String getCommandSpecificError() {
    return PARTIAL_SHUTDOWN_ERROR;
  }

  @Override
  public void stopIfPassive(List<String> hostPortList) {
    this.givenHostPortList = hostPortList;
    this.serversToShutdown = Collections.emptyList();

    executeCommand(null, hostPortList, this::commonConfigCheck, this::passiveShutdownCheckGivenHostPortList,
        this::passiveShutdownHandler, this::passiveShutdownHandler,
        c -> c.healthyClusterAndGivenNodesReachable(hostPortList, false));
  }

  @Override
  public void stopAllPassives(String clusterName, List<String> hostPortList) {
    this.givenHostPortList = Collections.emptyList();
    this.serversToShutdown = Collections.emptyList();

    executeCommand(clusterName, hostPortList, this::commonConfigCheck, this::allPassiveShutdownCheckGivenClusterName,
        this::passiveShutdownHandler, this::passiveShutdownHandler, ClusterStateReader::allStripesUpAndRunning);
  }

  @Override
  public void stopServers(List<String> hostPortList) {
    this.givenHostPortList = hostPortList;
    this.serversToShutdown = Collections.emptyList();
    this.serversToShutdownAsActive = Collections.emptyList();
    this.serversToShutdownAsPassive = Collections.emptyList();

    executeCommand(hostPortList, this::shutdownCheck, this::shutdownHandler, ClusterStateReader::allStripesUpAndRunning);
  }

  @Override
  public void stopIfActive(List<String> hostPortList) {
    this.givenHostPortList = hostPortList;
    this.serversToShutdown = Collections.emptyList();

    executeCommand(null, hostPortList, this::commonConfigCheck, this::activeShutdownCheckGivenHostPortList,
        this::activeShutdownHandler, this::activeShutdownHandler,
        c -> c.healthyClusterAndGivenNodesReachable(hostPortList, false));
  }

  @Override
  public void stopAllActives(String clusterName, List<String> hostPortList) {
    this.givenHostPortList = Collections.emptyList();
    this.serversToShutdown = Collections.emptyList();

    executeCommand(clusterName, hostPortList, this::commonConfigCheck, this::activeShutdownCheckGivenClusterName,
        this::activeShutdownHandler, this::activeShutdownHandler, ClusterStateReader::allStripesUpAndRunning);
  }

  /**
   * Requires a healthy cluster with all given nodes passive and at least one reachable passive,
   * otherwise throws with the reader's state dump; only then runs the passive safe-to-shutdown
   * check.
   */
  private void passiveShutdownCheckGivenHostPortList(ClusterConfiguration clusterConfiguration) {
    ClusterStateReader stateReader = getClusterStateReader();

    this.givenHostPortList = getHostPortListSanitizer().sanitizeHostPortList(givenHostPortList);

    boolean correctStateForShutdown = stateReader.healthyClusterAndGivenNodesPassive(this.givenHostPortList);

    this.serversToShutdown = stateReader.getAllReachablePassives(this.givenHostPortList);

    if (!correctStateForShutdown || serversToShutdown.isEmpty()) {
      throw new IllegalStateException(format("%s%n" +
              "One or more of the specified server(s) are not in passive state or may not be in the same cluster%n" +
              "Discovered state of all servers are as follows:%n" +
              "%s%n" +

              "Please check server logs for more details.",
          PARTIAL_SHUTDOWN_ERROR, stateReader));
    }

    passiveShutdownCheck(clusterConfiguration);
  }

  private void allPassiveShutdownCheckGivenClusterName(ClusterConfiguration clusterConfiguration) {
    ClusterStateReader stateReader = getClusterStateReader();

    // A null filter selects reachable passives across the whole cluster.
    this.serversToShutdown = stateReader.getAllReachablePassives(null);

    if (serversToShutdown.isEmpty()) {
      throw new IllegalStateException(format("%s%n" +
              "Discovered state of all servers in the cluster `%s` are as follows:%n" +
              "%s%n" +

              "Please check server logs for more details.",
          PARTIAL_SHUTDOWN_ERROR, clusterConfiguration.getClusterName(), stateReader));
    }

    passiveShutdownCheck(clusterConfiguration);
  }

  /**
   * Rejects clusters with no name and clusters whose largest stripe has at most one server,
   * because a partial shutdown needs a passive to stop or to take over.
   */
  private void commonConfigCheck(ClusterConfiguration clusterConfiguration) {

    String clusterName = clusterConfiguration.getClusterName();
    if (clusterName == null || clusterName.isEmpty()) {
      throw new IllegalArgumentException(format("Unable to process a partial shutdown request as cluster is not configured.%n" +
          "Cluster must be configured in order to use this command."));
    }

    int configuredStripeSize = getConfiguredStripeSize(clusterConfiguration.getCluster().getStripes());
    if (configuredStripeSize <= 1) {
      throw new IllegalArgumentException(format("Unable to process a partial shutdown request due to command ambiguity.%n" +
              "Each stripe in the cluster `%s` should have at least one passive configured " +
              "in order to use this command.",
          clusterName));
    }
  }

  /**
   * Returns the largest server count of any stripe, never less than 1; for stripe sizes 2, 3 and 1
   * it returns 3, and for an empty stripe list it returns 1.
   */
  private int getConfiguredStripeSize(List<Stripe> stripes) {
    int numServersPerStripe = 1;
    for (Stripe stripe : stripes) {
      int stripeSize = stripe.getServers().size();
      if (numServersPerStripe < stripeSize) {
        numServersPerStripe = stripeSize;
      }
    }

    return numServersPerStripe;
  }

  private String buildOptionStringForPassive(Server server) {
    return ExtraShutdownOptions.partialShutdownBuilder(getExtraOptions(), server.getHost())
        .passiveHint()
        .build().toString();
  }

  /**
   * With a named cluster, sorts the given servers into reachable passives and actives and checks
   * each group. Without one, every server goes into both groups because its role is unknown.
   */
  private void shutdownCheck(Optional<ClusterConfiguration> clusterConfiguration) {

    this.givenHostPortList = getHostPortListSanitizer().sanitizeHostPortList(givenHostPortList);

    String clusterName = clusterConfiguration
        .map(ClusterConfiguration::getClusterName)
        .orElse(null);

    if (clusterName != null && !clusterName.isEmpty()) {

      ClusterConfiguration configuration = clusterConfiguration.get();

      ClusterStateReader stateReader = getClusterStateReader();

      this.serversToShutdownAsActive = stateReader.getAllReachableActives(this.givenHostPortList);

      this.serversToShutdownAsPassive = stateReader.getAllReachablePassives(this.givenHostPortList);

      // serversToShutdown is pointed at each group in turn because the safety checks read that
      // field rather than taking a list.
      if (!serversToShutdownAsPassive.isEmpty()) {
        this.serversToShutdown = serversToShutdownAsPassive;
        passiveShutdownCheck(configuration);
      }

      if (!serversToShutdownAsActive.isEmpty()) {
        this.serversToShutdown = serversToShutdownAsActive;
        activeShutdownCheck(configuration);
      }

      // A fresh list, so the handler's removeAll and clear do not alter the two role lists through
      // this one.
      this.serversToShutdown = new ArrayList<>(serversToShutdownAsPassive);
      this.serversToShutdown.addAll(serversToShutdownAsActive);

      // No given server was reachable in either role, so every given host is reported as not
      // reachable and the command fails.
      if (serversToShutdown.isEmpty()) {
        DetailedErrorStatus status = SERVERS_NOT_REACHABLE
            .getDetailedErrorStatus(givenHostPortList.stream()
                .map(h -> new ServerError(h, SERVER_NOT_REACHABLE))
                .collect(toList()), clusterName);

        throw new ClusterToolException(StatusCode.FAILURE, status, PARTIAL_SHUTDOWN_ERROR);
      }

    } else {
      // Splits at the last colon, so "host1:9410" becomes host "host1" and port 9410 with an empty
      // name; an entry without a colon or with a non-numeric port makes substring or parseInt
      // throw.
      serversToShutdown = givenHostPortList.stream()
          .map(hostPort -> {
            int portLocation = hostPort.lastIndexOf(":");
            return new Server("", hostPort.substring(0, portLocation), Integer.parseInt(hostPort.substring(portLocation + 1)));
          })
          .collect(Collectors.toList());

      // artificially populate active and passive lists
      serversToShutdownAsActive = new ArrayList<>(serversToShutdown);
      serversToShutdownAsPassive = new ArrayList<>(serversToShutdown);

      genericShutdownCheck();
    }
  }

  /**
   * Stops passives first, then actives, and reports any given host that was not stopped. The step
   * count is 3 when both role lists are non-empty (prepare, passives, actives) and 2 otherwise.
   */
  private void shutdownHandler(Optional<ClusterConfiguration> clusterConfiguration) {
    String clusterName = clusterConfiguration
        .map(ClusterConfiguration::getClusterName)
        .orElse("");

    if ( clusterName.isEmpty() ) {
      LOGGER.info("{}Stopping Server(s) : {}", lineSeparator(), serversToShutdown);
    } else {
      LOGGER.info("{}Stopping Server(s) : `{}` of cluster : {}", lineSeparator(), serversToShutdown, clusterName);
    }

    int maxSteps = serversToShutdownAsActive.isEmpty() || serversToShutdownAsPassive.isEmpty() ? 2 : 3;
    int currentStepNumber = 1;

    LOGGER.info("STEP ({}/{}): Preparing to shut down", currentStepNumber, maxSteps);
    prepareToShutdownInternal(serversToShutdown);

    moveToStoppingServersPhase();

    Set<Server> serversStillUp = new HashSet<>();
    // The same list object as serversToShutdown, so the removeAll below also shrinks that field.
    List<Server> serversActuallyShut = serversToShutdown;
    try{
      if ( !serversToShutdownAsPassive.isEmpty() ) {
        currentStepNumber++;
        LOGGER.info("STEP ({}/{}): Trying to stop following server(s) as Passives: {}",
            currentStepNumber, maxSteps, serversToShutdownAsPassive);

        // Gives three tries when a cluster is configured and two when it is not.
        int maxTries = clusterConfiguration.isPresent() ? 3 : 2;

        Set<Server> remainingServers = stopIfPassiveInternal(serversToShutdownAsPassive, maxTries);
        // Without a cluster every server is also in the active list, so servers still running
        // after the passive attempt are not counted as still up; the active step handles them.
        if (! clusterName.isEmpty()) {
          serversStillUp.addAll(remainingServers);
        }
      }

      if ( !serversToShutdownAsActive.isEmpty() ) {
        currentStepNumber++;
        LOGGER.info("STEP ({}/{}): Stopping following server(s) as Actives: {}",
            currentStepNumber, maxSteps, serversToShutdownAsActive);
        serversStillUp.addAll(stopIfActiveInternal(serversToShutdownAsActive));
      }

      // Leaves only servers that were stopped; the given hosts missing from them are the ones
      // reported below.
      serversActuallyShut.removeAll(serversStillUp);

      Set<String> hostPortsInList  = serversActuallyShut.stream().map(Server::getHostPort).collect(toSet());
      Set<String> serversNotShut = givenHostPortList.stream()
          .filter(hostPort -> !hostPortsInList.contains(hostPort)).collect(toSet());


      if ( !serversNotShut.isEmpty() ) {

        DetailedErrorStatus status = SERVERS_NOT_REACHABLE.getDetailedErrorStatus(
            serversNotShut.stream()
                .map(h -> new ServerError(h, SERVER_NOT_REACHABLE))
                .collect(toList()), null);

        // For example, with three given hosts and one not stopped the result is PARTIAL_FAILURE;
        // with all three not stopped it is FAILURE.
        StatusCode statusCode = serversNotShut.size() < givenHostPortList.size() ?
            PARTIAL_FAILURE : FAILURE;

        throw new ClusterToolException(statusCode, status, PARTIAL_SHUTDOWN_ERROR);
      }
    } catch (Exception e) {
      // Only servers known to be still up have their shutdown aborted; if the failure came before
      // any stop attempt, the set is empty and nothing is aborted.
      if ( !serversStillUp.isEmpty() ) {
        abortShutdown(new ArrayList<>(serversStillUp));
      }
      throw e;
    } finally {
      // Runs on success and on failure, so no target list carries over to a later command on this
      // instance.
      serversToShutdown.clear();
      serversToShutdownAsActive.clear();
      serversToShutdownAsPassive.clear();
    }

  }

  /**
   * Used when no cluster is configured: no role hint is sent, and failures go through
   * reportOrThrowError with a null cluster name.
   */
  private void genericShutdownCheck() {
    List<DiagResult<ShutdownResult>> serverShutdownResults =
        safeShutdownCheck(serversToShutdown, this::buildOptionStringGeneric);

    if (! serverShutdownResults.isEmpty()) {
      reportOrThrowError(serverShutdownResults, null);
    }
  }

  /**
   * Any server whose reply is not SUCCESS or SHUTDOWN_IN_PROGRESS fails the whole command with
   * FAILURE before anything is stopped.
   */
  private void passiveShutdownCheck(ClusterConfiguration clusterConfiguration) {

    List<DiagResult<ShutdownResult>> serverShutdownResults =
          safeShutdownCheck(serversToShutdown, this::buildOptionStringForPassive);

    if (! serverShutdownResults.isEmpty()) {
      DetailedErrorStatus status = convertToErrorStatus(serverShutdownResults,
          clusterConfiguration.getClusterName());

      throw new ClusterToolException(StatusCode.FAILURE , status, getCommandSpecificError());
    }
  }


  /**
   * Two steps, prepare and then stop-if-passive with three tries. The list is cleared only after
   * every server has stopped.
   */
  private void passiveShutdownHandler(ClusterConfiguration clusterConfiguration) {

    LOGGER.info("{}Stopping Passive Server(s): `{}` of Cluster: {}", lineSeparator(),
        serversToShutdown, clusterConfiguration.getClusterName());

    LOGGER.info("STEP (1/2): Preparing to shutdown");
    prepareToShutdownInternal(serversToShutdown);

    moveToStoppingServersPhase();

    // Starts as the full list, so a failure during the stop step aborts every target; it narrows
    // to the still-running servers once they are known.
    List<Server> serversToShut = serversToShutdown;
    try{
      LOGGER.info("STEP (2/2): Stopping if Passive");
      Set<Server> serversStillUp = stopIfPassiveInternal(serversToShutdown, 3);

      if (! serversStillUp.isEmpty()) {
        serversToShut = new ArrayList<>(serversStillUp);
        // For example, with four targets and one still up the result is PARTIAL_FAILURE; with all
        // four still up it is FAILURE.
        StatusCode statusCode = serversToShut.size() < serversToShutdown.size() ?
            PARTIAL_FAILURE : FAILURE;

        throw new ClusterToolException(statusCode, format("Unable to shutdown following servers as passive:%n" +
                    "%s%n" +
                    "These servers may have changed state during shutdown.%n" +
                    "Please inspect server log(s) for more details.",
                serversStillUp));
      }

      serversToShutdown.clear();
    } catch (Exception e) {
      LOGGER.warn("Unable to stop the following servers as passive:{}{}{}",
              lineSeparator(), serversToShut, lineSeparator());

      abortShutdown(serversToShut);

      throw e;
     }
  }

  /**
   * Requires a fully healthy cluster with all given nodes active and at least one reachable active
   * before running the active safety check.
   */
  private void activeShutdownCheckGivenHostPortList(ClusterConfiguration clusterConfiguration) {
    ClusterStateReader stateReader = getClusterStateReader();

    this.givenHostPortList = getHostPortListSanitizer().sanitizeHostPortList(this.givenHostPortList);

    boolean correctStateForShutdown = stateReader.fullyHealthyClusterAndGivenNodesActive(this.givenHostPortList);

    this.serversToShutdown = stateReader.getAllReachableActives(this.givenHostPortList);


    if (!correctStateForShutdown || serversToShutdown.isEmpty()) {
      throw new IllegalStateException(format("%s%n" +
              "One or more of the specified server(s) are not in active state " +
              "or may not be in the same cluster.%n" +
              "%s%n" +

              "Please check server logs for more details",
          PARTIAL_SHUTDOWN_ERROR, stateReader));
    }

    activeShutdownCheck(clusterConfiguration);
  }

  private void activeShutdownCheckGivenClusterName(ClusterConfiguration clusterConfiguration) {
    ClusterStateReader stateReader = getClusterStateReader();


    // A null filter applies the health test and the active lookup to the whole cluster.
    boolean correctStateForShutdown = stateReader.fullyHealthyClusterAndGivenNodesActive(null);

    this.serversToShutdown = stateReader.getAllReachableActives(null);


    if (!correctStateForShutdown || serversToShutdown.isEmpty()) {
      throw new IllegalStateException(format("%s%n" +
              "No stripes(s) in the cluster `%s` has a healthy active and at least one healthy passive%n" +
              "%s%n" +

              "Please inspect server logs for more details.",
          PARTIAL_SHUTDOWN_ERROR, clusterConfiguration.getClusterName(), stateReader));
    }

    activeShutdownCheck(clusterConfiguration);
  }

  /**
   * Builds per-server shutdown options from the extra options and the host, with no role hint.
   */
  private String buildOptionStringGeneric(Server server) {
    return ExtraShutdownOptions.partialShutdownBuilder(getExtraOptions(), server.getHost())
        .build().toString();
  }

  /**
   * Same as the generic options, plus an active hint.
   */
  private String buildOptionStringForActive(Server server) {
    return ExtraShutdownOptions.partialShutdownBuilder(getExtraOptions(), server.getHost())
        .activeHint()
        .build().toString();
  }

  /**
   * Rejects the whole request with FAILURE if any target answers anything other than SUCCESS or
   * SHUTDOWN_IN_PROGRESS.
   */
  private void activeShutdownCheck(ClusterConfiguration clusterConfiguration) {

    List<DiagResult<ShutdownResult>> serverShutdownResults =
        safeShutdownCheck(serversToShutdown, this::buildOptionStringForActive);

    if (!serverShutdownResults.isEmpty()) {
      DetailedErrorStatus status = convertToErrorStatus(serverShutdownResults,
          clusterConfiguration.getClusterName());

      throw new ClusterToolException(StatusCode.FAILURE, status, getCommandSpecificError());
    }
  }


  /**
   * Mirrors the passive handler: it prepares, stops the servers if active, narrows the abort list
   * to servers still up and sets PARTIAL_FAILURE or FAILURE by comparing counts.
   */
  private void activeShutdownHandler(ClusterConfiguration clusterConfiguration) {

    LOGGER.info("{}Stopping Active Server(s): `{}` of cluster: {}", lineSeparator(),
        serversToShutdown, clusterConfiguration.getClusterName());

    LOGGER.info("STEP (1/2): Preparing to shut down");
    prepareToShutdownInternal(serversToShutdown);

    moveToStoppingServersPhase();

    List<Server> serversToShut = serversToShutdown;
    try{
      LOGGER.info("STEP (2/2): Shut down if active server");
      Set<Server> serversStillUp = stopIfActiveInternal(serversToShutdown);
      if (! serversStillUp.isEmpty()) {
        serversToShut = new ArrayList<>(serversStillUp);
        StatusCode statusCode = serversToShut.size() < serversToShutdown.size() ?
            PARTIAL_FAILURE : FAILURE;
        throw new ClusterToolException(statusCode,format("Unable to shutdown following servers: %n" +
                    "%s%n" +
                    "Please inspect server logs for more details.",
                serversStillUp));
      }

      serversToShutdown.clear();
    } catch (Exception e) {
      LOGGER.warn("Unable to stop the following server(s) as active: {}{}{}",
              lineSeparator(), serversToShut, lineSeparator());

      abortShutdown(serversToShut);

      throw e;
    }
  }


  /**
   * Sends a SAFE_TO_SHUTDOWN diagnostic request to each server with options built per server by
   * the given function. It keeps only the replies that are not SUCCESS or SHUTDOWN_IN_PROGRESS, so
   * an empty result means every server agreed.
   */
  private List<DiagResult<ShutdownResult>> safeShutdownCheck(List<Server> servers, Function<Server, String> oneArgFunc) {
    return sendRequestToAllServers(servers, new ShutdownDiagRequest(SAFE_TO_SHUTDOWN), oneArgFunc)
        .filter(shutdownResult -> !asList(SHUTDOWN_IN_PROGRESS, SUCCESS).contains(shutdownResult.getDiagExecutionResult()))
        .collect(toList());
  }

}
