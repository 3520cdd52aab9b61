/*
 * STAND-IN: the host client's connection to a cluster's servers. Registered as a
 * org.terracotta.connection.ConnectionService, it takes the terracotta and diagnostic connection
 * types only while a StandInCluster is started (other connections still reach the host's real
 * services) and connects in-process to the first given server that is up; when none is, the
 * connect fails after the connection timeout with a TimeoutException as its cause, as the host
 * client's does for an unreachable server.
 */
package com.symelia.stubs.cluster;

import com.symelia.tools.client.TopologyEntity;
import com.symelia.tools.config.ClusterConfiguration;
import com.terracotta.diagnostic.Diagnostics;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.terracotta.connection.Connection;
import org.terracotta.connection.ConnectionException;
import org.terracotta.connection.ConnectionPropertyNames;
import org.terracotta.connection.ConnectionService;
import org.terracotta.connection.entity.Entity;
import org.terracotta.connection.entity.EntityRef;
import org.terracotta.exception.EntityNotFoundException;
import org.terracotta.exception.EntityNotProvidedException;

/**
 * getEntityRef ignores the version, and its reference always reports valid and returns this stub's
 * server object or configuration, whereas a Terracotta connection looks the entity up on the
 * connected server.
 */
public class StandInConnectionService implements ConnectionService {

  private static boolean handles(String type) {
    return StandInCluster.started() != null && (type.equals("terracotta") || type.equals("diagnostic"));
  }

  @Override
  public boolean handlesURI(URI uri) {
    return handles(uri.getScheme());
  }

  @Override
  public boolean handlesConnectionType(String connectionType) {
    return handles(connectionType);
  }

  @Override
  public Connection connect(URI uri, Properties properties) throws ConnectionException {
    return connect(Collections.singletonList(InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort())), properties);
  }

  @Override
  public Connection connect(Iterable<InetSocketAddress> servers, Properties properties) throws ConnectionException {
    StandInCluster cluster = StandInCluster.started();
    for (InetSocketAddress address : servers) {
      StandInServer server = cluster.server(address.getHostString() + ":" + address.getPort());
      if (server != null && !server.isDown()) {
        return new StandInConnection(cluster.getConfiguration(), server);
      }
    }
    try {
      Thread.sleep(Long.parseLong(properties.getProperty(ConnectionPropertyNames.CONNECTION_TIMEOUT, "0")));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    throw new ConnectionException(new TimeoutException("No server is reachable at " + servers));
  }

  private static class StandInConnection implements Connection {
    private final ClusterConfiguration configuration;
    private final StandInServer server;

    StandInConnection(ClusterConfiguration configuration, StandInServer server) {
      this.configuration = configuration;
      this.server = server;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Entity, C, U> EntityRef<T, C, U> getEntityRef(Class<T> type, long version, String name) throws EntityNotProvidedException {
      if (type != Diagnostics.class && type != TopologyEntity.class) {
        throw new EntityNotProvidedException(type.getName(), name);
      }
      return new EntityRef<T, C, U>() {
        @Override
        public T fetchEntity(U userData) throws EntityNotFoundException {
          if (type == Diagnostics.class) {
            return (T) server;
          }
          if (configuration == null) {
            throw new EntityNotFoundException(type.getName(), name);
          }
          return (T) new TopologyEntity() {
            @Override
            public ClusterConfiguration getClusterConfiguration() {
              return configuration;
            }

            @Override
            public void close() {
            }
          };
        }

        @Override
        public String getName() {
          return name;
        }

        @Override
        public boolean isValid() {
          return true;
        }

        // These throw here, whereas a Terracotta entity reference creates, reconfigures or
        // destroys the entity on the server.
        @Override
        public void create(C configuration) {
          throw new UnsupportedOperationException("create");
        }

        @Override
        public C reconfigure(C configuration) {
          throw new UnsupportedOperationException("reconfigure");
        }

        @Override
        public boolean destroy() {
          throw new UnsupportedOperationException("destroy");
        }
      };
    }

    @Override
    public boolean isValid() {
      return !server.isDown();
    }

    /**
     * Closing does nothing here, so isValid still follows only the server's down flag; a
     * Terracotta connection's close ends its link to the server.
     */
    @Override
    public void close() {
    }
  }
}
