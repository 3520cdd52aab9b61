/*
 * Opens a connection to a set of servers and fetches the topology entity on it, then returns both
 * wrapped in one Closeable so the caller closes them together. getTopologyEntity owns the
 * connection until the wrapper is built, and ConnectionCloseableTopologyEntity owns both after
 * that.
 */
package com.symelia.tools.client;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Properties;

import org.terracotta.connection.Connection;
import org.terracotta.connection.ConnectionException;
import org.terracotta.connection.ConnectionFactory;
import org.terracotta.exception.EntityException;

public class TopologyEntityProvider {

  /**
   * Connects to the given servers and fetches their topology entity; the connection is closed
   * again when the entity cannot be fetched.
   */
  public ConnectionCloseableTopologyEntity getTopologyEntity(List<InetSocketAddress> addresses, Properties properties) throws ConnectionException, EntityException, IOException {
    Connection connection = ConnectionFactory.connect(addresses, properties);
    try {
      TopologyEntity topologyEntity = connection.<TopologyEntity, Object, Object>getEntityRef(TopologyEntity.class, TopologyEntity.ENTITY_VERSION, TopologyEntity.ENTITY_NAME).fetchEntity(null);
      return new ConnectionCloseableTopologyEntity(connection, topologyEntity);
    } catch (EntityException | RuntimeException e) {
      connection.close();
      throw e;
    }
  }

  /**
   * Keeps the connection open for as long as the entity is in use, because the entity is only
   * reachable through that connection.
   */
  public static class ConnectionCloseableTopologyEntity implements Closeable {
    private final Connection connection;
    private final TopologyEntity topologyEntity;

    public ConnectionCloseableTopologyEntity(Connection connection, TopologyEntity topologyEntity) {
      this.connection = connection;
      this.topologyEntity = topologyEntity;
    }

    public TopologyEntity getTopologyEntity() {
      return topologyEntity;
    }

    @Override
    public void close() throws IOException {
      // The entity is closed before the connection, and the finally still closes the connection
      // when closing the entity throws.
      try {
        topologyEntity.close();
      } finally {
        connection.close();
      }
    }
  }
}
