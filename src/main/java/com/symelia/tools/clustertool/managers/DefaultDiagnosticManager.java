/*
 * Opens the diagnostics entity of one server over a connection of the diagnostic type and returns
 * it together with its connection in one Closeable. The two shorter getEntity overloads fill in a
 * null password supplier and empty properties, then delegate to the four-argument method, which
 * does the work. As in TopologyEntityProvider, the connection is closed when the entity cannot be
 * fetched. ConnectionCloseableDiagnosticsEntity closes the entity first and the connection after
 * it.
 */
package com.symelia.tools.clustertool.managers;

import com.terracotta.diagnostic.Diagnostics;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Properties;
import java.util.function.Supplier;

import org.terracotta.connection.Connection;
import org.terracotta.connection.ConnectionException;
import org.terracotta.connection.ConnectionFactory;
import org.terracotta.connection.ConnectionPropertyNames;
import org.terracotta.exception.EntityException;

public class DefaultDiagnosticManager implements DiagnosticManager {

  @Override
  public ConnectionCloseableDiagnosticsEntity getEntity(InetSocketAddress connectionUri, String entityName) {
    return getEntity(connectionUri, entityName, null);
  }

  @Override
  public ConnectionCloseableDiagnosticsEntity getEntity(InetSocketAddress connectionUri, String entityName, Supplier<String> passwordSupplier) {
    return getEntity(connectionUri, entityName, passwordSupplier, new Properties());
  }

  /**
   * Failures are thrown as RuntimeException with the connection's exception as cause.
   */
  @Override
  public ConnectionCloseableDiagnosticsEntity getEntity(InetSocketAddress connectionUri, String entityName, Supplier<String> passwordSupplier, Properties properties) {
    // Copies the caller's entries into a fresh Properties, so the caller's object stays unchanged
    // and any connection type it holds is overridden. putAll copies only the given object's own
    // entries, not its defaults.
    Properties connectionProperties = new Properties();
    connectionProperties.putAll(properties);
    connectionProperties.setProperty(ConnectionPropertyNames.CONNECTION_TYPE, "diagnostic");
    try {
      Connection connection = ConnectionFactory.connect(Collections.singletonList(connectionUri), connectionProperties);
      try {
        // Diagnostics entities are always looked up at version 1 under the given name.
        Diagnostics diagnostics = connection.<Diagnostics, Object, Object>getEntityRef(Diagnostics.class, 1, entityName).fetchEntity(null);
        return new ConnectionCloseableDiagnosticsEntity(connection, diagnostics);
      } catch (EntityException | RuntimeException e) {
        connection.close();
        throw e;
      }
    } catch (ConnectionException | EntityException | IOException e) {
      // Three failures all become one RuntimeException naming the entity and address: a
      // ConnectionException from connect, an EntityException from the fetch, and an IOException
      // from closing the connection after a failed fetch.
      throw new RuntimeException("Unable to open the diagnostics entity " + entityName + " at " + connectionUri, e);
    }
  }

  public static class ConnectionCloseableDiagnosticsEntity implements Closeable {
    private final Connection connection;
    private final Diagnostics diagnostics;

    public ConnectionCloseableDiagnosticsEntity(Connection connection, Diagnostics diagnostics) {
      this.connection = connection;
      this.diagnostics = diagnostics;
    }

    public Diagnostics getDiagnostics() {
      return diagnostics;
    }

    @Override
    public void close() throws IOException {
      // The finally closes the connection even when closing the entity throws.
      try {
        diagnostics.close();
      } finally {
        connection.close();
      }
    }
  }
}
