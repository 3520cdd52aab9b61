/*
 * Caches one parsed LogicalServerState per server, grouped by stripe id and then host:port, and
 * answers health questions from that cache without contacting servers again. Callers must first
 * call loadServerState for each server, or refreshServerState to replace an entry. Each load takes
 * a Diagnostics from the supplier and parses its detailed state, falling back to UNKNOWN on any
 * failure. Cluster-wide checks count the cached stripes that pass a per-stripe test and compare
 * that count with the stripe count of the configured Cluster, so a stripe that was never loaded
 * makes them false. Host entries given without a port are completed from the ports seen at load
 * time.
 */
package com.symelia.tools.clustertool.state;

import com.terracotta.diagnostic.Diagnostics;
import com.symelia.tools.clustertool.exceptions.ServerError;
import com.symelia.tools.clustertool.managers.CommonEntityManager;
import com.symelia.tools.config.Cluster;
import com.symelia.tools.config.Server;
import com.symelia.tools.detailed.state.LogicalServerState;
import com.symelia.tools.util.DetailedServerStateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DefaultClusterStateReader implements ClusterStateReader, HostPortListSanitizer {
  /**
   * Stripe id, then host:port, then the cached state. Both levels are ConcurrentHashMap, and each
   * inner map is created inside compute, so two loads for the same stripe share one map.
   */
  private final Map<Integer, Map<String, ServerState>> hostPortStateMap = new ConcurrentHashMap<>();
  /**
   * Maps a host to the port of the first server loaded on it. Only loadServerState fills it, and
   * appendPortIfNecessary reads it.
   */
  private final Map<String, Integer> configuredPortsMap = new ConcurrentHashMap<>();
  private final Cluster cluster;
  public DefaultClusterStateReader(Cluster cluster) {
    this.cluster = cluster;
  }

  public void loadServerState(int stripeId, Server server, Supplier<Diagnostics> diagnosticsSupplier) {
    loadOrRefreshServerState(false ,stripeId,server,diagnosticsSupplier);
    // putIfAbsent keeps the first port: loading h:9410 and then h:9510 leaves h mapped to 9410.
    configuredPortsMap.putIfAbsent(server.getHost(),server.getPort());
  }

  public void refreshServerState(int stripeId, Server server, Supplier<Diagnostics> diagnosticsSupplier) {
    loadOrRefreshServerState(true ,stripeId,server,diagnosticsSupplier);
  }

  public Cluster getCluster() {
    return cluster;
  }

  @Override
  public boolean allStripesHealthy() {
    // True only when the number of cached stripes with exactly one ACTIVE and no ACTIVE_SUSPENDED
    // equals the number of stripes the Cluster configures.
    return hostPortStateMap.values()
            .stream()
            .filter(this::isActiveHealthyInStripe).count() == cluster.getStripes().size();
  }

  @Override
  public boolean allNodesHealthy(AtomicBoolean anyServerReachable) {
    // count needs every filter result, so every stripe is tested and the reachability flag sees
    // all servers.
    return hostPortStateMap.values()
            .stream()
            .filter(perStripe -> isStripeFullyUp(perStripe,anyServerReachable)).count() == cluster.getStripes().size();
  }

  @Override
  public boolean allStripesUpAndRunning() {
    // A weaker test than allStripesHealthy: a stripe passes with any ACTIVE server, even next to a
    // suspended active.
    return hostPortStateMap.values()
            .stream()
            .filter(this::atLeastOneUnblockedActiveInStripe).count() == cluster.getStripes().size();
  }

  @Override
  public boolean healthyClusterAndGivenNodesReachable(List<String> hostPortList, boolean sanitized) {
    // With sanitized false, bare hosts get a port first. The other overloads take the list as
    // already sanitized, so a bare host passed to them never equals a cached host:port key.
    return healthyClusterAndGivenNodesReachable(sanitized?hostPortList:sanitizeHostPortList(hostPortList));
  }

  @Override
  public boolean healthyClusterAndGivenNodesReachable(List<String> hostPortList) {
    return healthyClusterAndGivenNodesInGivenState(hostPortList, ServerState::isStateKnown);
  }

  @Override
  public boolean healthyClusterAndGivenNodesPassive(List<String> hostPortList) {
    return healthyClusterAndGivenNodesInGivenState(hostPortList, ServerState::isPassive);
  }

  @Override
  public boolean healthyClusterAndGivenNodesActive(List<String> hostPortList) {
    return healthyClusterAndGivenNodesInGivenState(hostPortList, ServerState::isActive);
  }

  @Override
  public boolean fullyHealthyClusterAndGivenNodesActive(List<String> hostPortList) {
    // Unlike the other given-node checks, every stripe that holds a given node must also have at
    // least one PASSIVE.
    return fullyHealthyClusterAndGivenNodesInGivenState(hostPortList, ServerState::isHealthyActive);
  }

  @Override
  public List<Server> getAllReachablePassives(List<String> hostPortList) {
    return getAllReachableServers(hostPortList, ServerState::isPassive);
  }

  @Override
  public List<Server> getAllReachableActives(List<String> hostPortList) {
    return getAllReachableServers(hostPortList, ServerState::isActive);
  }

  @Override
  public List<ServerError> getServerSpecificErrors(boolean fullyHealthy) {
    // && binds tighter than ||. With fullyHealthy, every server that is neither ACTIVE nor PASSIVE
    // is reported, so SYNCHRONIZING counts as an error. Without it, SYNCHRONIZING and
    // PASSIVE_SUSPENDED pass, but ACTIVE_SUSPENDED is still reported.
    return hostPortStateMap.entrySet().stream()
        .flatMap(m->m.getValue().values().stream())
        .filter(ss->fullyHealthy && !ss.isHealthyActive() && !ss.isHealthyPassive()
            || !fullyHealthy && !ss.isHealthyActive() && !ss.isPassive())
        .map(ss-> new ServerError(ss.server.getHostPort(),ss.state.name()))
        .collect(Collectors.toList());
  }

  @Override
  public ServerError getServerSpecificError(String hostPort) {
    // Searches every stripe. A host:port that was never loaded gives an UNKNOWN error rather than
    // null.
    return hostPortStateMap.values().stream()
            .filter(m->m.containsKey(hostPort))
            .map(m->{
              ServerState ss = m.get(hostPort);
              return (ss!=null) ? new ServerError(hostPort,ss.state.name()) : new ServerError(hostPort,LogicalServerState.UNKNOWN.name());
            })
            .findAny()
            .orElse(new ServerError(hostPort,LogicalServerState.UNKNOWN.name()));
  }

  @Override
  public List<String> sanitizeHostPortList(List<String> givenHostPortList) {
    // Returns a new ArrayList in the same order. Example: with h1 loaded on 9510, [h1, h2,
    // h3:9410] becomes [h1:9510, h2 with CommonEntityManager.DEFAULT_PORT, h3:9410].
    return givenHostPortList.stream().map(this::appendPortIfNecessary).collect(Collectors.toCollection(ArrayList::new));
  }

  private void loadOrRefreshServerState(boolean refresh, int stripeId, Server server, Supplier<Diagnostics> diagnosticsSupplier) {
    // compute creates the stripe's inner map when it is absent, atomically for that stripe id.
    hostPortStateMap.compute(stripeId, (key, oldMap) -> {
      Map<String, ServerState> newMap = oldMap == null ? new ConcurrentHashMap<>() : oldMap;
      // A refresh always calls the supplier and replaces the entry. A plain load keeps any
      // existing entry, and in that case never calls the supplier.
      if(refresh) {
        newMap.compute(server.getHostPort(), (hostPort, oldVal) -> new ServerState(diagnosticsSupplier.get(), server));
      } else {
        newMap.computeIfAbsent(server.getHostPort(), hostPort -> new ServerState(diagnosticsSupplier.get(), server));
      }
      return newMap;
    });

  }

  private List<Server> getAllReachableServers(List<String> givenHostPortList, Predicate<ServerState> stateCheck) {
    Stream<Server> allServers = hostPortStateMap.values()
        .stream()
        .flatMap(m->m.values().stream())
        .filter(stateCheck)
        .map(ss-> ss.server);
    // A null or empty list means no host filter: every cached server that passes stateCheck is
    // returned.
    if(givenHostPortList != null && !givenHostPortList.isEmpty()){
        allServers = allServers.filter(server -> givenHostPortList.contains(server.getHostPort()));
    }
    return allServers.collect(Collectors.toList());
  }

  private boolean fullyHealthyClusterAndGivenNodesInGivenState(List<String> sanitizedHostPortList, Predicate<ServerState> expectedState) {
    // Each call needs a fresh handler, because its predicate removes matched entries from the
    // handler's own list.
    GivenHostPortListHandler partialHandler = new GivenHostPortListHandler(sanitizedHostPortList, expectedState);
    boolean stripesHealthy = hostPortStateMap.values()
            .stream()
            .filter(perStripe -> isActiveAndPassiveHealthyInStripePartial(perStripe, partialHandler.getPartialPredicate())).count() == cluster.getStripes().size();
    // Both parts are needed. The stripe test lets through stripes that hold none of the given
    // nodes, and allAreProcessed catches a given node that is missing or in the wrong state.
    return stripesHealthy && partialHandler.allAreProcessed();
  }

  private boolean healthyClusterAndGivenNodesInGivenState(List<String> sanitizedHostPortList, Predicate<ServerState> expectedState) {
    GivenHostPortListHandler partialHandler = new GivenHostPortListHandler(sanitizedHostPortList, expectedState);
    boolean stripesHealthy = hostPortStateMap.values()
            .stream()
            .filter(perStripe -> isActiveHealthyInStripePartial(perStripe, partialHandler.getPartialPredicate())).count() == cluster.getStripes().size();
    // Example, a passive check for [h1:9410] where h1 is PASSIVE in a stripe with one ACTIVE: that
    // stripe passes; the other stripes hold no given node, so they pass whatever their state; the
    // list is emptied, so the result is true.
    return stripesHealthy && partialHandler.allAreProcessed();
  }

  private String appendPortIfNecessary(String hostOrIp) {
    // Entries already ending in a colon and digits are kept. Others get the port recorded for that
    // exact host string, or the default port.
    return hostOrIp.matches(CONTAINS_PORT)? hostOrIp : hostOrIp + ":" +configuredPortsMap.getOrDefault(hostOrIp, CommonEntityManager.DEFAULT_PORT);
  }

  private boolean isStripeFullyUp(Map<String, ServerState> perStripe,AtomicBoolean anyServerReachable) {
    int activeCount =0;
    int passiveCount = 0;
    for (ServerState ss : perStripe.values()){
        // The flag may be null. When it is given, it becomes true for any server with a known
        // state, and nothing here resets it to false.
        if(ss.isStateKnown() && anyServerReachable!=null ) anyServerReachable.set(true);
        if( ss.isHealthyActive() ) activeCount++;
        else if(ss.isHealthyPassive()) passiveCount++;
    }
    // Needs exactly one ACTIVE and every other server PASSIVE. Example: ACTIVE, PASSIVE,
    // SYNCHRONIZING gives active 1 and passive 1, and 1 is not 3-1, so the stripe fails. An empty
    // stripe fails on the active count.
    return activeCount==1 && passiveCount==perStripe.size()-1;
  }

  private boolean isActiveHealthyInStripe(Map<String, ServerState> perStripe) {
    return isActiveHealthyInStripePartial(perStripe,null);
  }

  private boolean isActiveHealthyInStripePartial(Map<String, ServerState> perStripe, Predicate<ServerState> partialStripe) {
    int healthyActive = 0;
    int suspendedActive = 0;
    int numPerStripe = 0;
    for (ServerState ss : perStripe.values()){
      // The partial predicate is called once for each server, whatever its state, so every given
      // host:port in the stripe gets its chance to be removed.
      if(partialStripe!=null && partialStripe.test(ss)) numPerStripe++;
      if( ss.isHealthyActive() ) {
        healthyActive++;
      } else if( ss.isSuspendedActive() ) {
        suspendedActive++;
      }
    }
    // With no predicate, the stripe needs one ACTIVE and no ACTIVE_SUSPENDED. With a predicate, a
    // stripe holding none of the given nodes passes unchecked, and any other stripe needs the same
    // active rule.
    return (partialStripe==null) ? healthyActive== 1 && suspendedActive==0 : (numPerStripe==0) || ((numPerStripe>=1) && healthyActive== 1 && suspendedActive==0);
  }

  private boolean isActiveAndPassiveHealthyInStripePartial(Map<String, ServerState> perStripe, Predicate<ServerState> partialStripe) {
    int healthyActive = 0;
    int suspendedActive = 0;
    int healthyPassive = 0;
    int numPerStripe = 0;
    for (ServerState ss : perStripe.values()){
      if(partialStripe!=null && partialStripe.test(ss)) numPerStripe++;
      if( ss.isHealthyActive() ) {
        healthyActive++;
      } else if( ss.isSuspendedActive() ) {
        suspendedActive++;
      } else if(ss.isHealthyPassive()) {
        healthyPassive++;
      }
    }
    // Same rule as isActiveHealthyInStripePartial, plus at least one PASSIVE. SYNCHRONIZING and
    // PASSIVE_SUSPENDED servers do not count as passives here.
    return (partialStripe==null) ? (healthyActive== 1 && suspendedActive==0 && healthyPassive>0) : (numPerStripe==0 || (numPerStripe>=1 && healthyActive== 1 && suspendedActive==0 && healthyPassive>0));
  }

  private boolean atLeastOneUnblockedActiveInStripe(Map<String, ServerState> perStripe) {
    return perStripe.values().stream().anyMatch(ServerState::isHealthyActive);
  }

  @Override
  public String toString() {
    // Each stripe header is written into both sections, so a stripe is listed under both headings
    // even when all its servers fall in one. A section is only printed if it has at least one
    // server.
    StringBuilder reachableServers = new StringBuilder();
    StringBuilder unReachableServers = new StringBuilder();
    AtomicInteger reachables = new AtomicInteger(0);
    AtomicInteger unReachables = new AtomicInteger(0);
    hostPortStateMap.entrySet().stream()
        .flatMap(m->{
          reachableServers.append("Stripe #: ").append(m.getKey()).append(System.lineSeparator());
          unReachableServers.append("Stripe #: ").append(m.getKey()).append(System.lineSeparator());
          return m.getValue().values().stream();
        })
        .forEach(ss -> {
          if(ss.isStateKnown()){
            reachables.incrementAndGet();
            reachableServers.append(ss).append(System.lineSeparator());
          } else {
            unReachables.incrementAndGet();
            unReachableServers.append(ss).append(System.lineSeparator());
          }
        });
    StringBuilder targetBuilder = new StringBuilder();
    if(reachables.get()>0) targetBuilder.append("Reachable Servers : ").append(reachables.get()).append(System.lineSeparator()).append(reachableServers);
    if(unReachables.get()>0) targetBuilder.append("Unreachable Servers : ").append(unReachables.get()).append(System.lineSeparator()).append(unReachableServers);
    return targetBuilder.toString();
  }

  private static final class ServerState {
    private final Server server;
    private final LogicalServerState state;

    ServerState(Diagnostics diagnostics,Server server) {
      // Starts at UNKNOWN, so a failed fetch or parse leaves this value in place.
      LogicalServerState state = LogicalServerState.UNKNOWN;
      try {
        state = LogicalServerState.parse(DetailedServerStateUtil.getDetailedServerState(diagnostics));
      } catch (Exception e) {
        // The finally block still runs after this return and sets both final fields. A server
        // whose diagnostics fail therefore becomes an UNKNOWN entry instead of throwing an
        // exception.
        return;
      } finally {
        this.state = state;
        this.server = server;
      }
    }

    boolean isHealthyActive() {
      return state.equals(LogicalServerState.ACTIVE);
    }

    boolean isActive(){
      // Includes ACTIVE_SUSPENDED, so getAllReachableActives returns suspended actives too, unlike
      // checks built on isHealthyActive.
      return state.isActive() || state==LogicalServerState.ACTIVE_SUSPENDED;
    }

    boolean isPassive() {
      // Covers every passive role, including syncing and suspended passives.
      return state== LogicalServerState.PASSIVE_SUSPENDED || state==LogicalServerState.SYNCHRONIZING || state == LogicalServerState.PASSIVE;
    }

    boolean isHealthyPassive() {
      return state == LogicalServerState.PASSIVE;
    }
    boolean isSuspendedActive() {
      return state == LogicalServerState.ACTIVE_SUSPENDED;
    }

    boolean isStateKnown() {
      // UNKNOWN and UNREACHABLE go into the unreachable section of toString and never set the
      // reachability flag.
      return state != LogicalServerState.UNKNOWN && state != LogicalServerState.UNREACHABLE;
    }

    @Override
    public String toString() {
      return "Server : {"+server + "} State : " + state;
    }
  }

  /**
   * Tracks which given host:ports have not yet been seen in the expected state during one check.
   */
  private static class GivenHostPortListHandler {
    private final List<String> hostPortsNotInExpectedState;
    private final Predicate<ServerState> expectedStatePartialPredicate;

    private GivenHostPortListHandler(List<String> sanitizedHostPortList, Predicate<ServerState> expectedStatePredicate) {
      // A null or empty list gives a null predicate, which switches the stripe tests to
      // whole-cluster rules. It also gives an empty pending list, so allAreProcessed is true.
      if(sanitizedHostPortList != null && !sanitizedHostPortList.isEmpty()){
        this.hostPortsNotInExpectedState = new ArrayList<>(sanitizedHostPortList);
        this.expectedStatePartialPredicate = ss -> {
          if(expectedStatePredicate.test(ss)){
            // remove returns true only the first time a host:port matches. If the given list holds
            // an entry twice, one copy stays behind and allAreProcessed is false.
            return hostPortsNotInExpectedState.remove(ss.server.getHostPort());
          }
          return false;
        };
      } else {
        this.hostPortsNotInExpectedState = Collections.emptyList();
        this.expectedStatePartialPredicate = null;
      }
    }

    private Predicate<ServerState> getPartialPredicate() {
      return expectedStatePartialPredicate;
    }

    private boolean allAreProcessed(){
      return hostPortsNotInExpectedState.isEmpty();
    }
  }
}
