package com.symelia.tools.client;

import com.symelia.tools.config.ClusterConfiguration;

import org.terracotta.connection.entity.Entity;

/**
 * Client view of the entity in which the servers keep the cluster configuration.
 */
public interface TopologyEntity extends Entity {
  String ENTITY_NAME = "topology-entity";
  long ENTITY_VERSION = 1;

  ClusterConfiguration getClusterConfiguration();
}
