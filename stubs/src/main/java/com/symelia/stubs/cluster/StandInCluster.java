/*
 * STAND-IN: a running cluster of servers, which this project does not rebuild. While one is
 * started, StandInConnectionService answers the host client's terracotta and diagnostic
 * connections in-process with its servers; it serves the cluster configuration it was started
 * with as the topology entity, or none when started without one.
 */
package com.symelia.stubs.cluster;

import com.symelia.tools.config.Cluster;
import com.symelia.tools.config.ClusterConfiguration;
import com.symelia.tools.config.Stripe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StandInCluster implements AutoCloseable {
  private static volatile StandInCluster started;

  private final ClusterConfiguration configuration;
  private final Map<String, StandInServer> servers = new LinkedHashMap<>();

  private StandInCluster(ClusterConfiguration configuration, List<StandInServer> servers) {
    this.configuration = configuration;
    servers.forEach(server -> this.servers.put(server.getServer().getHostPort(), server));
  }

  /**
   * Starts a cluster that keeps a configuration: the given name (null or empty for a cluster that
   * was never named) and the stripes, numbered from 1.
   */
  @SafeVarargs
  public static StandInCluster start(String clusterName, List<StandInServer>... stripes) {
    List<Stripe> configuredStripes = new ArrayList<>();
    for (int i = 0; i < stripes.length; i++) {
      configuredStripes.add(new Stripe(i + 1, stripes[i].stream().map(StandInServer::getServer).collect(Collectors.toList())));
    }
    return start(new StandInCluster(new ClusterConfiguration(clusterName, new Cluster(configuredStripes)),
        Arrays.stream(stripes).flatMap(List::stream).collect(Collectors.toList())));
  }

  public static StandInCluster startWithoutConfiguration(StandInServer... servers) {
    return start(new StandInCluster(null, Arrays.asList(servers)));
  }

  private static StandInCluster start(StandInCluster cluster) {
    started = cluster;
    return cluster;
  }

  static StandInCluster started() {
    return started;
  }

  ClusterConfiguration getConfiguration() {
    return configuration;
  }

  StandInServer server(String hostPort) {
    return servers.get(hostPort);
  }

  @Override
  public void close() {
    started = null;
  }
}
