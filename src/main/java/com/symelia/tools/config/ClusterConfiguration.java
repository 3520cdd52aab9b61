package com.symelia.tools.config;

public class ClusterConfiguration {
  private final String clusterName;
  private final Cluster cluster;

  /**
   * The name is null or empty for a cluster that was never named.
   */
  public ClusterConfiguration(String clusterName, Cluster cluster) {
    this.clusterName = clusterName;
    this.cluster = cluster;
  }

  public String getClusterName() {
    return clusterName;
  }

  public Cluster getCluster() {
    return cluster;
  }
}
