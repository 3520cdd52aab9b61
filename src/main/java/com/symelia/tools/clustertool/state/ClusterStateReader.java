/*
 * Read-only queries over a loaded view of the cluster: stripe and node health, whether given
 * host:port servers hold a wanted role in a healthy cluster, servers filtered by role, and
 * per-server error reports.
 */
package com.symelia.tools.clustertool.state;

import com.symelia.tools.clustertool.exceptions.ServerError;
import com.symelia.tools.config.Server;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public interface ClusterStateReader {
  boolean allStripesHealthy();
  /**
   * The flag is an output: DefaultClusterStateReader sets it to true when any server's state is
   * known.
   */
  boolean allNodesHealthy(AtomicBoolean anyServerReachable);
  boolean allStripesUpAndRunning();
  boolean healthyClusterAndGivenNodesReachable(List<String> hostPortList, boolean sanitized);
  boolean healthyClusterAndGivenNodesReachable(List<String> hostPortList);
  boolean healthyClusterAndGivenNodesPassive(List<String> hostPortList);
  boolean healthyClusterAndGivenNodesActive(List<String> hostPortList);
  boolean fullyHealthyClusterAndGivenNodesActive(List<String> hostPortList);
  List<Server> getAllReachablePassives(List<String> hostPortList);
  List<Server> getAllReachableActives(List<String> hostPortList);
  List<ServerError> getServerSpecificErrors(boolean fullyHealthy);
  ServerError getServerSpecificError(String hostPort);
}
