/*
 * Turns host:port strings into socket addresses, builds connection properties, and hands both to
 * TopologyEntityProvider or the DefaultDiagnosticManager to open an entity that the caller must
 * close. Each call builds a fresh Properties object. The connection timeout always comes from a
 * supplier, and the security root directory is set only when one is given. Topology failures
 * become ClusterToolException with StatusCode.FAILURE. Diagnostics failures pass through as the
 * RuntimeException that DefaultDiagnosticManager throws.
 */
package com.symelia.tools.clustertool.managers;

import com.symelia.tools.client.TopologyEntityProvider;
import com.symelia.tools.clustertool.exceptions.ClusterToolException;
import com.symelia.tools.clustertool.result.ClusterToolCommandResults.StatusCode;
import com.symelia.tools.util.ConnectionPropertiesUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.terracotta.connection.ConnectionException;
import org.terracotta.connection.ConnectionPropertyNames;
import org.terracotta.exception.EntityException;
import org.terracotta.inet.HostPort;

/**
 * Opens the topology and diagnostics entities of the servers, secured when a security root
 * directory is given.
 */
public class CommonEntityManager {
  /**
   * Every diagnostics entity opened through this class is fetched under this one name.
   */
  private static final String DIAGNOSTIC_ENTITY_NAME = "root";
  /**
   * Used when a host:port string carries no port; for example, "server1" resolves to server1:9410.
   */
  public static final int DEFAULT_PORT = 9410;

  private final TopologyEntityProvider topologyEntityProvider = new TopologyEntityProvider();
  private final DiagnosticManager diagnosticManager = new DefaultDiagnosticManager();

  public TopologyEntityProvider.ConnectionCloseableTopologyEntity getTopologyEntity(List<String> hostPortList, Path securityRootDirectory) {
    // Takes the timeout from ConnectionPropertiesUtil. The supplier is called on each connect and
    // reads the system property then, so a change to the property applies to later connections.
    return getTopologyEntity(hostPortList, securityRootDirectory, ConnectionPropertiesUtil::getConnectionTimeout);
  }

  /**
   * Throws ClusterToolException when no configuration can be read from the given servers.
   */
  public TopologyEntityProvider.ConnectionCloseableTopologyEntity getTopologyEntity(List<String> hostPortList, Path securityRootDirectory, Supplier<String> connectionTimeoutSupplier) {
    // All addresses are parsed before any connection is tried, outside the try. Whatever
    // HostPort.parse throws for a bad entry therefore escapes as is and is not turned into
    // ClusterToolException.
    List<InetSocketAddress> addresses = hostPortList.stream().map(CommonEntityManager::toAddress).collect(Collectors.toList());
    try {
      return topologyEntityProvider.getTopologyEntity(addresses, connectionProperties(securityRootDirectory, connectionTimeoutSupplier));
    } catch (ConnectionException | EntityException | IOException e) {
      // The message lists the servers exactly as the caller gave them, not the resolved addresses.
      throw new ClusterToolException(StatusCode.FAILURE, "Unable to read the cluster configuration from the server(s) " + hostPortList, e);
    }
  }

  public DefaultDiagnosticManager.ConnectionCloseableDiagnosticsEntity getDiagnosticsEntity(String hostPort, Path securityRootDirectory, Supplier<String> connectionTimeoutSupplier) {
    // Unlike getTopologyEntity, this method has no overload with a default timeout, so callers
    // must always supply one.
    return diagnosticManager.getEntity(toAddress(hostPort), DIAGNOSTIC_ENTITY_NAME, null, connectionProperties(securityRootDirectory, connectionTimeoutSupplier));
  }

  private static InetSocketAddress toAddress(String hostPort) {
    return HostPort.parse(hostPort, DEFAULT_PORT).createInetSocketAddress();
  }

  private static Properties connectionProperties(Path securityRootDirectory, Supplier<String> connectionTimeoutSupplier) {
    Properties properties = new Properties();
    // Without a root directory the property is left out entirely rather than set to an empty
    // value.
    if (securityRootDirectory != null) {
      properties.setProperty("security.root.directory", securityRootDirectory.toString());
    }
    // The supplier is read once per call. Properties.setProperty rejects a null value, so the
    // supplier must return text.
    properties.setProperty(ConnectionPropertyNames.CONNECTION_TIMEOUT, connectionTimeoutSupplier.get());
    return properties;
  }
}
