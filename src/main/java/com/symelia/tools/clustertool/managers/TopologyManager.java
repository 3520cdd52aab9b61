/*
 * Keeps the security root directory for later connections and checks that a topology entity
 * describes the cluster the caller named.
 */
package com.symelia.tools.clustertool.managers;

import com.symelia.tools.client.TopologyEntity;
import com.symelia.tools.config.ClusterConfiguration;

import java.nio.file.Path;

public class TopologyManager {
  private final Path securityRootDirectory;

  /**
   * The security root directory is null when connections are not secured.
   */
  public TopologyManager(Path securityRootDirectory) {
    this.securityRootDirectory = securityRootDirectory;
  }

  public Path getSecurityRootDirectory() {
    return securityRootDirectory;
  }

  /**
   * equals is called on the given name, so clusterName must not be null, while a null configured
   * name simply fails the match. A mismatch throws IllegalArgumentException quoting both names.
   */
  public ClusterConfiguration validateAndGetClusterConfiguration(TopologyEntity topologyEntity, String clusterName) {
    ClusterConfiguration clusterConfiguration = topologyEntity.getClusterConfiguration();
    if (!clusterName.equals(clusterConfiguration.getClusterName())) {
      throw new IllegalArgumentException(String.format("Cluster name '%s' does not match the configured cluster name '%s'",
          clusterName, clusterConfiguration.getClusterName()));
    }
    return clusterConfiguration;
  }
}
